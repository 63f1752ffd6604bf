/*
 * Robolectric tests for two entry points: a push message delivered to the messaging service, and
 * the support commands. The first starts the service with a messaging-event intent and inspects
 * the posted notification and its tap intent. The second sets a plain activity as the app's
 * foreground activity and checks which screens the command provider and the toolbar provider start
 * from it.
 */
package com.altero.pugpig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.net.pushnotification.KGFirebaseMessagingService;
import com.altero.pugpig.products.ZendeskCommandProvider;
import com.altero.pugpig.ui.toolbar.ZendeskToolbarProvider;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.ui.LauncherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.Duration;

import stubs.server.Host;
import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.requestlist.RequestListActivity;

/** The older version's handlers: the Firebase messaging service and the Zendesk commands. */
@RunWith(Host.Runner.class)
public class OlderHandlersTest {

    @Before
    public void ready() throws Exception {
        // Each test first waits up to 30 seconds for App.isReady and fails if start-up doesn't
        // finish.
        assertTrue(Host.runUntil(App::isReady, Duration.ofSeconds(30)));
    }

    @Test
    public void pushMessageBecomesANotificationOpeningItsDeepLink() {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "sender").putExtra("title", "Breaking").putExtra("body", "News now")
                .putExtra("deepLink", "https://localhost:8443/c/story/n1");
        // startCommand delivers the intent to the service after create, as the system would.
        Robolectric.buildService(KGFirebaseMessagingService.class, message).create().startCommand(0, 1);

        NotificationManager manager = App.getContext().getSystemService(NotificationManager.class);
        // The service is expected to post under notification id 101.
        Notification notification = shadowOf(manager).getNotification(101);
        assertNotNull(notification);
        assertEquals("Breaking", shadowOf(notification).getContentTitle().toString());
        assertEquals("News now", shadowOf(notification).getContentText().toString());
        // The saved intent is what a tap on the notification launches: LauncherActivity with the
        // deep link as its data.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Uri.parse("https://localhost:8443/c/story/n1"), open.getData());
    }

    @Test
    public void zendeskCommandsOpenTheSupportScreens() {
        Activity top = Robolectric.buildActivity(Activity.class).setup().get();
        // The commands start their screens from the app's foreground activity, so the started
        // intents are read from this activity's shadow.
        App.setForegroundActivity(top);
        ZendeskCommandProvider commands = new ZendeskCommandProvider();

        assertTrue(commands.executeCommand(Uri.parse("pugpig://ZendeskHelpCenter")));
        assertEquals(HelpCenterActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
        assertTrue(commands.executeCommand(Uri.parse("pugpig://zendesktickets")));
        assertEquals(RequestListActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
        // A pugpig-scheme URI is handled whether its host is mixed-case or lower-case, while the
        // same host under https returns false.
        assertFalse(commands.executeCommand(Uri.parse("https://zendeskhelpcenter")));

        assertTrue(new ZendeskToolbarProvider().handleClick("zendesktickets"));
        assertEquals(RequestListActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
    }
}
