/*
 * Plays the queue held by PugpigAudioPlayer as a started and bindable service. addTracks and
 * removeTracks change that queue and refresh the floater, and addTracks then starts the service in
 * the foreground. onCreate links the player to a new media session, whose queue navigator
 * describes each queue entry, and to a notification manager. That manager's listener moves the
 * service into and out of the foreground and stops it once the notification is cancelled.
 * onDestroy undoes these links before it releases the session.
 */
package com.altero.pugpigaudio.service;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigaudio.android.AudioActionBroadcastReceiver;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;
import com.google.android.exoplayer2.ui.DefaultMediaDescriptionAdapter;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the module's queue in the background: connects the player to a media session, posts the
 * playback notification and keeps the service in the foreground while it plays.
 */
public class AudioPlayerService extends Service {

    /**
     * One id for every playback notification, so each post replaces the last one and
     * startForeground always refers to the same notification.
     */
    private static final int NOTIFICATION_ID = 0x0a0d10;

    /**
     * Local binder: a client in the same process casts the IBinder from onBind and calls
     * getService to reach this instance directly.
     */
    public class Binder extends android.os.Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    private final Binder binder = new Binder();
    private MediaSessionCompat mediaSession;
    private MediaSessionConnector sessionConnector;
    private PlayerNotificationManager notificationManager;

    /**
     * next puts the items after the current track rather than at the end of the queue; playNow
     * starts the first of them.
     */
    public static void addTracks(Activity activity, ArrayList<AudioItem> items, boolean next, boolean playNow) {
        PugpigAudioPlayer.addTracks(items, next, playNow);
        PugpigAudioPlayer.updateFloater(activity);
        // The queue changes before the service starts, so the session and notification built in
        // onCreate already see the new tracks; a foreground start obliges the service to call
        // startForeground soon, and the notification listener does that.
        Util.startForegroundService(activity, new Intent(activity, AudioPlayerService.class));
    }

    public static void removeTracks(Activity activity) {
        // The service is not stopped here; in this class only onNotificationCancelled calls
        // stopSelf.
        PugpigAudioPlayer.clear();
        PugpigAudioPlayer.updateFloater(activity);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Player player = PugpigAudioPlayer.getPlayer();
        mediaSession = new MediaSessionCompat(this, "PugpigAudio:" + PugpigAudioPlayer.getAppId());
        mediaSession.setActive(true);
        sessionConnector = new MediaSessionConnector(mediaSession);
        sessionConnector.setQueueNavigator(new TimelineQueueNavigator(mediaSession) {
            @NonNull
            @Override
            public MediaDescriptionCompat getMediaDescription(@NonNull Player player, int windowIndex) {
                // The window index is used directly as a position in the queue, so the player's
                // timeline must hold the queue's items in the same order; the item URL serves as
                // the media id.
                AudioItem item = getMedia().get(windowIndex);
                return new MediaDescriptionCompat.Builder()
                        .setMediaId(item.getUrl())
                        .setTitle(item.getTitle())
                        .setSubtitle(item.getSubtitle())
                        .setIconUri(item.getImageUri())
                        .build();
            }
        });
        sessionConnector.setPlayer(player);

        PugpigAudioPlayer.NotificationDelegate delegate = PugpigAudioPlayer.getNotificationDelegate();
        // The channel id is the app id plus ".audio"; the delegate supplies the channel name, the
        // small icon and the intent a tap sends.
        notificationManager = new PlayerNotificationManager.Builder(this, NOTIFICATION_ID, PugpigAudioPlayer.getAppId() + ".audio")
                .setChannelNameResourceId(delegate.getChannelNameResourceId())
                .setSmallIconResourceId(delegate.getSmallIconResourceId())
                .setMediaDescriptionAdapter(new DefaultMediaDescriptionAdapter(delegate.getContentIntent()))
                .setNotificationListener(new PlayerNotificationManager.NotificationListener() {
                    @Override
                    public void onNotificationPosted(int notificationId, @NonNull Notification notification, boolean ongoing) {
                        // Started with startForegroundService, the service must go to the
                        // foreground even for a paused track; it then leaves it, keeping the
                        // notification, so that it may be stopped.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // The three-argument form exists from Android Q and declares the media
                            // playback foreground type.
                            startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                        } else {
                            startForeground(notificationId, notification);
                        }
                        if (!ongoing) {
                            stopForeground(STOP_FOREGROUND_DETACH);
                        }
                        // Tells other parts of the module, by local broadcast, that the
                        // notification is up.
                        AudioActionBroadcastReceiver.send(AudioPlayerService.this, AudioActionBroadcastReceiver.Action.AudioNotificationPosted);
                    }

                    @Override
                    public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                        // REMOVE drops the notification along with the foreground state; stopSelf
                        // then ends the service and leads to onDestroy.
                        stopForeground(STOP_FOREGROUND_REMOVE);
                        stopSelf();
                    }
                })
                .build();
        // The token ties the notification's buttons to the session, so they show and act as media
        // controls.
        notificationManager.setMediaSessionToken(mediaSession.getSessionToken());
        notificationManager.setPlayer(player);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the process, the service is not recreated until something starts it
        // again.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Both are detached before the session is released, so neither drives a released session;
        // the player itself is not released, since it is obtained from PugpigAudioPlayer.
        notificationManager.setPlayer(null);
        sessionConnector.setPlayer(null);
        mediaSession.release();
        super.onDestroy();
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    public List<AudioItem> getMedia() {
        return PugpigAudioPlayer.getQueue();
    }

    @Nullable
    public AudioItem getCurrentAudioItem() {
        return PugpigAudioPlayer.getCurrentAudioItem();
    }

    /** In milliseconds, -1 while unknown. */
    public long getCurrentDuration() {
        long duration = PugpigAudioPlayer.getPlayer().getDuration();
        // C.TIME_UNSET, reported while the media's length is not yet known, becomes -1.
        return duration == C.TIME_UNSET ? -1 : duration;
    }

    /** In milliseconds. */
    public long getCurrentPosition() {
        return PugpigAudioPlayer.getPlayer().getCurrentPosition();
    }
}
