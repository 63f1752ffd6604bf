/*
 * Events the audio player reports; in PugpigAudioPlayer, the duration passed is -1 while the
 * player does not know it.
 */
package com.altero.pugpigaudio.analytics;

import android.app.Activity;

import com.altero.pugpigaudio.domain.AudioItem;

/**
 * Analytics sink of the audio module. Elapsed and duration values are in milliseconds.
 */
public interface AudioPlayerAnalytics {
    /**
     * The player calls this before a play command takes effect, with the position that playback
     * resumes from.
     */
    void trackAudioPlay(AudioItem audioItem, long elapsed, long duration);

    /**
     * Follows the actual start of playback, once per item between transitions, unlike
     * trackAudioPlay, which follows the command.
     */
    void trackAudioStartedPlaying(AudioItem audioItem, long elapsed, long duration);

    void trackAudioPause(AudioItem audioItem, long elapsed, long duration);

    void trackAudioSkipNext(AudioItem audioItem, long elapsed, long duration);

    void trackAudioSkipPrevious(AudioItem audioItem, long elapsed, long duration);

    void trackAudioClear();

    void trackAudioOfflineToggle(boolean isOffline);

    void trackAudioTrackComplete(AudioItem audioItem, long duration);

    void trackAudioPlayerAppear(Activity activity);

    void trackAudioAddToQueue(AudioItem audioItem);
}
