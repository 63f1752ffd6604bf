/*
 * Shows one system notification per observed document while it downloads and keeps each
 * notification in step with the document's state and progress. Callers hand documents to notify or
 * notifyAllDownloading, which registers this manager as an observer of the document's
 * "downloadProgress" and "state" keys. Each change then arrives in observeValueForKeyPath, which
 * builds a fresh builder, picks progress values and text from the state, and posts under an id
 * taken from the document's uuid. cancel undoes the registration and drops the notification. The
 * shared instance, the observed uuid set and the id set are the state these calls share.
 */
package com.altero.pugpig.products;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.core.app.i_2;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DocumentNotificationManager {

    // Singleton
    private static DocumentNotificationManager sharedInstance = null;
    /**
     * Creates the instance lazily on first call and hands back that same object afterwards.
     */
    public static DocumentNotificationManager sharedManager()
    {
        if (sharedInstance == null)
        {
            sharedInstance = new DocumentNotificationManager();
        }
        return sharedInstance;
    }

    /**
     * Indexed directly by document.state(), so the order must match the state numbers: 0 new, 1
     * updated, 2 authorising, 3 downloading, 4 processing, 5 downloaded, 6 clearing, 7 requires
     * authorisation.
     */
    private final static String [] stateTexts = {
        PPStringUtils.get(R.string.pugpig_download_notification_new),
        PPStringUtils.get(R.string.pugpig_download_notification_updated),
        PPStringUtils.get(R.string.pugpig_download_notification_authorising),
        PPStringUtils.get(R.string.pugpig_download_notification_downloading),
        PPStringUtils.get(R.string.pugpig_download_notification_processing),
        PPStringUtils.get(R.string.pugpig_download_notification_downloaded),
        PPStringUtils.get(R.string.pugpig_download_notification_clearing),
        PPStringUtils.get(R.string.pugpig_download_notification_requiresauthorisation),
    };

    /**
     * Holds the ids of notifications last posted as ongoing; it is static and backed by a
     * concurrent map, so it is shared by every instance and thread.
     */
    private final static Set<Integer> notificationIds = Collections.newSetFromMap(new ConcurrentHashMap<>());

    // Working
    private NotificationManager notifyManager;
    /**
     * Uuids of documents currently observed, used to stop a second observer registration for the
     * same document.
     */
    private final Set<String> documentUUIDs = new HashSet<>();

    /**
     * Does nothing at all when no NotificationManager can be obtained, so the document then stays
     * observed.
     */
    public void cancel(Document document)
    {
        NotificationManager notificationManager = notificationManager();

        if (notificationManager != null) {
            removeObservedDocument(document);
            final int id = documentNotificationId(document);
            notificationManager.cancel(id);
            notificationIds.remove(id);
        }
    }

    public void notify(Document document)
    {
        // Both the download-notification flag and the document-picker flag must be on; otherwise
        // the document is not observed and gets no notification.
        if (PPConfig.sharedConfig().enableDownloadNotifications() && PPConfig.sharedConfig().enableDocPicker()) {
            addObservedDocument(document);
        }
    }

    public void notifyAllDownloading()
    {
        DocumentManager dm = DocumentManager.sharedManager();

        // Only documents in state 3 at the moment of the call are picked up; documents that start
        // downloading later need their own notify call.
        for(Document document : dm.documents()) {
            // 3 = downloading
            if (document.state() == 3) {
                notify(document);
            }
        }
    }

    // Observing
    private void addObservedDocument(Document document)
    {
        if (!documentUUIDs.contains(document.uuid())) {
            document.addObserver(this, "downloadProgress", 0, null);
            document.addObserver(this, "state",0, null);
            documentUUIDs.add(document.uuid());
        }
    }

    private void removeObservedDocument(Document document)
    {
        if (documentUUIDs.contains(document.uuid())) {
            document.removeObserver(this, "downloadProgress");
            document.removeObserver(this, "state");
            documentUUIDs.remove(document.uuid());
        }
    }

    public void observeValueForKeyPath(String aKey, Object anObject, Dictionary aChangeDict, Object aContext)
    {
        Document document = (Document)anObject;
        NotificationManager notificationManager = notificationManager();

        i_2.e_2 builder = builder(document);
        // Changes for documents no longer in documentUUIDs are ignored, and nothing is posted when
        // no context or manager is available.
        if (!documentUUIDs.contains(document.uuid()) || notificationManager == null || builder == null) {
            return;
        }

        // Update notification
        boolean ongoing = true;

        // States index stateTexts: 2 = authorising, 3 = downloading, 4 = processing
        if (document.state() == 3)
        {
            // Clamps progress to 0..1 before scaling, so 0.456 gives 45 (the cast truncates), 1.3
            // gives 100 and -0.2 gives 0.
            float progress = Math.min(Math.max(0, document.downloadProgress()), 1);
            builder.C(100, (int)(progress * 100), false);
            builder.j(false);
        }
        else if (document.state() == 2 || document.state() == 4)
        {
            builder.C(0, 0, true);
            builder.j(false);
        }
        else
        {
            // Every state other than 2, 3 and 4 passes these values and marks the notification as
            // not ongoing.
            builder.E(R.drawable.download_anim0);
            builder.C(0,0,false);
            ongoing = false;

            builder.j(true);
        }

        // A document back in state 0 whose download failed shows the failure text instead of
        // stateTexts[0]; every other state reads its text from stateTexts.
        final String buttonText = (document.state() == 0 && PPDocumentUtils.downloadFailed(document)) ? PPStringUtils.get(R.string.pugpig_download_notification_failed) : PPStringUtils.userFormat("%s", stateTexts[document.state()]);
        builder.r(buttonText);

        try
        {
            final int id = documentNotificationId(document);
            notificationManager.notify(id, builder.c());
            // Ongoing ids are kept in notificationIds and finished ones are taken out, so the set
            // follows the last state posted.
            if (ongoing) {
                notificationIds.add(id);
            } else {
                notificationIds.remove(id);
            }

            // If clearing, or cancelled, remove the notification
            if (document.state() == 6 || PPDocumentUtils.downloadCancelled(document))
            {
                // Runs after the notify above, so a clearing or cancelled document has its
                // notification posted and then cancelled, and stops being observed.
                cancel(document);
            }
        }
        catch (Exception ex)
        {
            PPLog.Log("DocumentNotificationManager: Notification error: %s", ex.getLocalizedMessage());
        }
    }

    private int documentNotificationId(Document document)
    {
        // The same uuid always yields the same id, so each update replaces the earlier
        // notification for that document.
        return document.uuid().hashCode();
    }
    private NotificationManager notificationManager()
    {
        // The service is cached after the first successful lookup; while Application.context() is
        // null this returns null and the lookup is tried again on the next call.
        if (notifyManager == null) {
            Context context = Application.context();
            if (context != null) {
                notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
        }
        return notifyManager;
    }

    /**
     * Builds a new builder on every update, passing the downloading text, the document name, the
     * app icon bitmap and the theme's PrimaryColor (white if missing); returns null when there is
     * no context.
     */
    private i_2.e_2 builder(Document document)
    {
        Context context = Application.context();
        if (context == null) {
            return null;
        }
        i_2.e_2 builder = new i_2.e_2(context, PPAppUtils.getNotificationChannelId(context));

        final Bitmap icon = BitmapFactory.decodeResource(context.getResources(), PPAppUtils.applicationIcon());

        builder.r(stateTexts[3]);
        builder.q(document.name());
        builder.E(R.drawable.downloading);
        builder.w(icon);
        builder.n(PPTheme.currentTheme().colorForKey("PrimaryColor", Color.WHITE));

        builder.v("DocumentNotification");

        builder.l("progress");

        builder.s(0);

        // Intent to open the target document
        final String dataURI = StringUtils.machineFormat("pugpig://content?editionID=%s", document.uuid());

        builder.p(PPAppUtils.deepLinkPendingIntent(dataURI));

        return builder;
    }
}
