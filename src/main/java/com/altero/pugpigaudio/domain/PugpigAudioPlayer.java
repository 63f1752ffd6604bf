/*
 * Static facade over one ExoPlayer. setUp stores the context supplier, app id and notification
 * delegate, drops any earlier player, empties the cached queue and builds a floater manager from
 * the manifest's activities. getPlayer builds the ExoPlayer lazily, wraps it in TrackingPlayer,
 * which reports user commands to analytics, and attaches PlayerListener, which mirrors the queue
 * into AudioPlayerCache and reports what playback does by itself. Each AudioItem is the tag of its
 * MediaItem, so the queue and the current item are read back from the player. setUp must run
 * first, because getContext, getPlayer and getPreferences use its context supplier.
 */
package com.altero.pugpigaudio.domain;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.altero.pugpigaudio.analytics.AudioEventLogListener;
import com.altero.pugpigaudio.analytics.AudioPlayerAnalytics;
import com.altero.pugpigaudio.io.AudioPlayerCache;
import com.altero.pugpigaudio.ui.actions.AudioActions;
import com.altero.pugpigaudio.ui.fragment.MiniAudioPlayerFragment;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ForwardingPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

/**
 * Entry point of the audio module: holds the host's context, listeners and analytics sink, owns
 * the one player and its queue, and the floater manager. Runs on the main thread.
 */
public class PugpigAudioPlayer {

    /** Host hooks: navigation, styling and the floater view. */
    public interface UIEventListener {
        void onDismissAudioFloater(View dismissIcon);

        @NonNull
        View getAudioFloater(Activity activity);

        void onOpenAudioPlayer(Context context);

        void onActionsBottomSheetCreated(AudioActions actions);

        void handleUrl(Context context, String url);

        @NonNull
        Locale getLocale();

        @Nullable
        Drawable getFallbackNowPlayingMiniImage();

        void onMiniAudioPlayerCreated(MiniAudioPlayerFragment fragment);
    }

    /** The host's parts of the playback notification. */
    public interface NotificationDelegate {
        int getSmallIconResourceId();

        int getChannelNameResourceId();

        @Nullable
        PendingIntent getContentIntent();
    }

    /** Persisted flags of the mini player. */
    public static class Preferences {
        private final SharedPreferences preferences;

        Preferences(Context context) {
            // Kept in its own private preferences file, apart from the host's settings.
            preferences = context.getSharedPreferences("PugpigAudioPlayer", Context.MODE_PRIVATE);
        }

        public boolean showMiniPlayer() {
            // Defaults to true, so the mini player shows until false is saved.
            return preferences.getBoolean("showMiniPlayer", true);
        }

        public void setMiniPLayerVisibilityPreference(boolean show) {
            // apply updates memory at once and writes to disk in the background.
            preferences.edit().putBoolean("showMiniPlayer", show).apply();
        }

        public boolean hasShownMiniPlayer() {
            return preferences.getBoolean("hasShownMiniPlayer", false);
        }

        public void setHasShownMiniPlayer(boolean shown) {
            preferences.edit().putBoolean("hasShownMiniPlayer", shown).apply();
        }
    }

    private static Supplier<Context> contextSupplier;
    private static String appId;
    private static NotificationDelegate notificationDelegate;
    private static UIEventListener uiEventListener;
    private static AudioEventLogListener logListener;
    private static AudioPlayerAnalytics analyticsManager;
    private static Preferences preferences;
    private static AudioFloaterManager floaterManager;
    /**
     * The bare ExoPlayer, kept so that setUp can release it; everything else drives player.
     */
    private static ExoPlayer exoPlayer;
    /**
     * The TrackingPlayer that wraps exoPlayer; both are null until getPlayer runs, and again after
     * setUp.
     */
    private static Player player;

    /** Sets the module up afresh, with no queue. */
    public static void setUp(Supplier<Context> contextSupplier, String appId, NotificationDelegate notificationDelegate) {
        PugpigAudioPlayer.contextSupplier = contextSupplier;
        PugpigAudioPlayer.appId = appId;
        PugpigAudioPlayer.notificationDelegate = notificationDelegate;
        // A player built on an earlier context is released and forgotten, so the next getPlayer
        // builds one on the new context.
        if (exoPlayer != null) {
            try {
                exoPlayer.release();
            } catch (IllegalArgumentException e) {
                // Its receivers went with the context it was built with.
                logE("Released the earlier player: " + e);
            }
            exoPlayer = null;
            player = null;
        }
        // The cache starts empty, since no player exists yet to hold a queue.
        AudioPlayerCache.setQueue(new ArrayList<>());
        // Runs after contextSupplier is stored, because the activity scan goes through getContext.
        floaterManager = new AudioFloaterManager(floaterActivities(getContext()));
    }

    /**
     * The floater shows on each activity of the host's manifest that can host the mini player
     * fragment; a screen turns it off with getFloaterManager().setFloaterVisibilityForActivity.
     */
    private static HashSet<Class<? extends Activity>> floaterActivities(Context context) {
        HashSet<Class<? extends Activity>> activities = new HashSet<>();
        try {
            // Lists the activities that the manifest declares; a failed package lookup leaves the
            // set empty.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (info.activities != null) {
                for (ActivityInfo activityInfo : info.activities) {
                    try {
                        // Loads the class without running its static initialisers.
                        Class<?> activityClass = Class.forName(activityInfo.name, false, context.getClassLoader());
                        // An activity class that cannot be loaded is logged and skipped; the
                        // others qualify only if they extend FragmentActivity.
                        if (FragmentActivity.class.isAssignableFrom(activityClass)) {
                            activities.add(activityClass.asSubclass(Activity.class));
                        }
                    } catch (ClassNotFoundException e) {
                        logE("No activity class " + activityInfo.name);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            logE("No package info: " + e);
        }
        return activities;
    }

    public static Context getContext() {
        // The supplier is asked on each call, so it can hand back whichever context is current;
        // before setUp there is no supplier to ask.
        return contextSupplier.get();
    }

    public static String getAppId() {
        return appId;
    }

    public static NotificationDelegate getNotificationDelegate() {
        return notificationDelegate;
    }

    public static void setUIEventListener(UIEventListener listener) {
        uiEventListener = listener;
    }

    public static UIEventListener getUIEventListener() {
        return uiEventListener;
    }

    public static void setLogListener(AudioEventLogListener listener) {
        logListener = listener;
    }

    public static void setAnalyticsManager(AudioPlayerAnalytics analytics) {
        analyticsManager = analytics;
    }

    public static AudioPlayerAnalytics getAnalyticsManager() {
        return analyticsManager;
    }

    public static synchronized Preferences getPreferences() {
        // Built once, from the first caller's context; later setUp calls keep this instance.
        if (preferences == null) {
            preferences = new Preferences(getContext());
        }
        return preferences;
    }

    public static AudioFloaterManager getFloaterManager() {
        return floaterManager;
    }

    static void logD(String message) {
        // Without a listener, messages are dropped.
        if (logListener != null) logListener.logD(message);
    }

    static void logE(String message) {
        if (logListener != null) logListener.logE(message);
    }

    /**
     * The player that the session, the notification and the UI drive. Commands given through it
     * are reported to the analytics manager.
     */
    public static Player getPlayer() {
        if (player == null) {
            // The true argument lets the player manage audio focus, and the noisy flag pauses
            // playback when output becomes noisy, for example when headphones are unplugged.
            exoPlayer = new ExoPlayer.Builder(getContext())
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(C.USAGE_MEDIA)
                            .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                            .build(), true)
                    .setHandleAudioBecomingNoisy(true)
                    .build();
            // Only this wrapper is handed out, so every command passes through its tracking
            // overrides.
            player = new TrackingPlayer(exoPlayer);
            // The listener is added once, when the player is built; setUp discards it along with
            // the player.
            player.addListener(new PlayerListener());
        }
        return player;
    }

    /**
     * Adds items after the current one (next) or at the end of the queue, and when playNow starts
     * the first of them. Adding tracks shows the mini player again if it was dismissed.
     */
    public static void addTracks(List<AudioItem> items, boolean next, boolean playNow) {
        // An empty list returns before any player is built.
        if (items.isEmpty()) return;
        Player player = getPlayer();
        List<MediaItem> mediaItems = new ArrayList<>();
        for (AudioItem item : items) {
            // The URL serves as both URI and media id, and the item itself is the tag that
            // audioItem reads back.
            mediaItems.add(new MediaItem.Builder()
                    .setUri(item.getUrl())
                    .setMediaId(item.getUrl())
                    .setTag(item)
                    .setMediaMetadata(new MediaMetadata.Builder()
                            .setTitle(item.getTitle())
                            .setArtist(item.getSubtitle())
                            .setArtworkUri(item.getImageUri())
                            .build())
                    .build());
        }
        int count = player.getMediaItemCount();
        // With 3 items queued and current index 1, next inserts at 2 and otherwise at 3; an empty
        // queue takes index 0 either way.
        int index = count == 0 ? 0 : next ? player.getCurrentMediaItemIndex() + 1 : count;
        player.addMediaItems(index, mediaItems);
        logD("Added " + items.size() + " track(s) at " + index);
        if (playNow) {
            // Jumps to the first added item, from its start. play goes through TrackingPlayer,
            // which reports a play of that item unless playback was already on.
            player.seekTo(index, 0);
            player.play();
        }
        // A new player, or one stopped by clear, is idle and must be prepared; a prepared player
        // takes up the new items as they are.
        if (player.getPlaybackState() == Player.STATE_IDLE) {
            player.prepare();
        }
        getPreferences().setMiniPLayerVisibilityPreference(true);
        // The cache is refreshed right away, not only when onTimelineChanged fires.
        AudioPlayerCache.setQueue(getQueue());
    }

    /** Stops playback and empties the queue. */
    public static void clear() {
        // With no player yet there is nothing to stop, but the empty queue is still cached and the
        // clear is still reported.
        if (player != null) {
            player.stop();
            player.clearMediaItems();
        }
        AudioPlayerCache.setQueue(getQueue());
        if (analyticsManager != null) analyticsManager.trackAudioClear();
        logD("Cleared the queue");
    }

    public static List<AudioItem> getQueue() {
        List<AudioItem> queue = new ArrayList<>();
        if (player != null) {
            // Built fresh on each call, in the player's order; empty when no player exists.
            for (int i = 0; i < player.getMediaItemCount(); i++) {
                queue.add(audioItem(player.getMediaItemAt(i)));
            }
        }
        return queue;
    }

    @Nullable
    public static AudioItem getCurrentAudioItem() {
        // Null before the first getPlayer, or when the queue is empty.
        return player != null ? audioItem(player.getCurrentMediaItem()) : null;
    }

    @Nullable
    static AudioItem audioItem(@Nullable MediaItem mediaItem) {
        // Reads back the AudioItem that addTracks set as the tag; null for a null MediaItem or one
        // without a local configuration.
        return mediaItem != null && mediaItem.localConfiguration != null ? (AudioItem) mediaItem.localConfiguration.tag : null;
    }

    /** Brings the activity's floater in step with the queue. */
    public static void updateFloater(Activity activity) {
        // Does nothing until setUp has built the manager.
        if (floaterManager != null) {
            floaterManager.createFloaterForActivity(activity, false);
        }
    }

    /** Reports the user's commands, whichever control (UI, session, notification) gave them. */
    private static class TrackingPlayer extends ForwardingPlayer {
        TrackingPlayer(Player player) {
            super(player);
        }

        /**
         * Called before the forwarded command runs, so the item, position and play state are those
         * from before it takes effect. Nothing is reported without an analytics manager or a
         * current item.
         */
        private void track(int command) {
            AudioItem item = getCurrentAudioItem();
            if (analyticsManager == null || item == null) return;
            long position = getCurrentPosition();
            // An unknown duration is C.TIME_UNSET, a large negative number, and is clamped to -1.
            long duration = Math.max(getDuration(), -1);
            switch (command) {
                // The command constants serve here only as labels: playWhenReady true means the
                // command is a pause, and false means a play.
                case COMMAND_PLAY_PAUSE:
                    if (getPlayWhenReady()) analyticsManager.trackAudioPause(item, position, duration);
                    else analyticsManager.trackAudioPlay(item, position, duration);
                    break;
                case COMMAND_SEEK_TO_NEXT:
                    analyticsManager.trackAudioSkipNext(item, position, duration);
                    break;
                case COMMAND_SEEK_TO_PREVIOUS:
                    analyticsManager.trackAudioSkipPrevious(item, position, duration);
                    break;
            }
        }

        @Override
        public void play() {
            // Only a real change is reported: calling play while already set to play sends
            // nothing.
            if (!getPlayWhenReady()) track(COMMAND_PLAY_PAUSE);
            super.play();
        }

        @Override
        public void pause() {
            if (getPlayWhenReady()) track(COMMAND_PLAY_PAUSE);
            super.pause();
        }

        @Override
        public void seekToNext() {
            // Reported even when there is no next item and the seek does nothing.
            track(COMMAND_SEEK_TO_NEXT);
            super.seekToNext();
        }

        @Override
        public void seekToNextMediaItem() {
            track(COMMAND_SEEK_TO_NEXT);
            super.seekToNextMediaItem();
        }

        @Override
        public void seekToPrevious() {
            // Reported as a skip even when the player only restarts the current item.
            track(COMMAND_SEEK_TO_PREVIOUS);
            super.seekToPrevious();
        }

        @Override
        public void seekToPreviousMediaItem() {
            track(COMMAND_SEEK_TO_PREVIOUS);
            super.seekToPreviousMediaItem();
        }
    }

    /** Keeps the cache in step and reports what the player does by itself. */
    private static class PlayerListener implements Player.Listener {
        /**
         * The item whose completion an automatic transition reports.
         */
        private AudioItem currentItem;
        /**
         * The last item reported as started; it is cleared on each transition so that the next
         * start is reported again.
         */
        private AudioItem startedItem;
        /**
         * The last known duration of currentItem, kept because at transition time the player's
         * duration already refers to the new item.
         */
        private long currentDuration = -1;

        @Override
        public void onTimelineChanged(@NonNull com.google.android.exoplayer2.Timeline timeline, int reason) {
            // Fires when items are added or removed, or when a duration becomes known, so both the
            // queue and the duration are refreshed.
            AudioPlayerCache.setQueue(getQueue());
            refreshDuration();
        }

        private void refreshDuration() {
            // TIME_UNSET leaves the last known value in place.
            if (player.getDuration() != C.TIME_UNSET) currentDuration = player.getDuration();
        }

        @Override
        public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
            // Only an automatic transition means the track ran to its end; seeks and skips report
            // nothing here.
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO && currentItem != null && analyticsManager != null) {
                analyticsManager.trackAudioTrackComplete(currentItem, currentDuration);
            }
            currentItem = audioItem(mediaItem);
            startedItem = null;
            currentDuration = -1;
            // May leave -1 until the new item's duration is known; onTimelineChanged fills it in
            // later.
            refreshDuration();
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            AudioItem item = getCurrentAudioItem();
            // Compares by identity, so resuming the same item after a pause reports nothing.
            if (isPlaying && item != null && item != startedItem) {
                startedItem = item;
                logD("Started playing " + item.getUrl());
                if (analyticsManager != null) {
                    analyticsManager.trackAudioStartedPlaying(item, player.getCurrentPosition(), Math.max(player.getDuration(), -1));
                }
            }
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            AudioItem item = getCurrentAudioItem();
            refreshDuration();
            // The last item in the queue ends without a transition, so its completion is reported
            // here, with the duration read at that moment.
            if (state == Player.STATE_ENDED && item != null && analyticsManager != null) {
                analyticsManager.trackAudioTrackComplete(item, Math.max(player.getDuration(), -1));
            }
        }

        @Override
        public void onPlayerError(@NonNull PlaybackException error) {
            logE("Playback error: " + error.getErrorCodeName() + " " + error.getMessage());
        }
    }
}
