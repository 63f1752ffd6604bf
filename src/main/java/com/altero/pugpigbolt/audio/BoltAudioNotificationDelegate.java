/*
 * Supplies PugpigAudioPlayer with the Bolt app's notification icon, channel name string and tap
 * intent.
 */
package com.altero.pugpigbolt.audio;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.AudioPlayerActivity;

/**
 * The app's parts of the playback notification: its icon, channel name, and the full player as
 * the screen that a tap opens.
 */
public class BoltAudioNotificationDelegate implements PugpigAudioPlayer.NotificationDelegate {

    private final Context context;

    public BoltAudioNotificationDelegate(Context context) {
        this.context = context;
    }

    @Override
    public int getSmallIconResourceId() {
        return android.R.drawable.ic_media_play;
    }

    @Override
    public int getChannelNameResourceId() {
        return R.string.audio_notification_channel_name;
    }

    @Nullable
    @Override
    public PendingIntent getContentIntent() {
        // The intent is fired from the notification, outside any activity, so it needs a new task.
        Intent intent = new Intent(context, AudioPlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT means every call returns the same PendingIntent;
        // FLAG_IMMUTABLE keeps others from changing it.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
