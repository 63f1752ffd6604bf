// Written by hand as the data-binding compiler would generate it for res/layout/activity_audio_player.xml.
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Exposes the full audio player screen's views: a close button, title and subtitle, a seek bar
 * with elapsed and duration labels, and the rewind, previous, play/pause and next controls.
 */
public abstract class ActivityAudioPlayerBinding extends ViewDataBinding {
    @NonNull
    public final Button audioClose;

    @NonNull
    public final TextView audioTitle;

    @NonNull
    public final TextView audioSubtitle;

    /**
     * Nothing in this binding sets the seek bar's range or progress; that is left to whoever uses
     * the binding.
     */
    @NonNull
    public final SeekBar audioSeek;

    @NonNull
    public final TextView audioElapsed;

    @NonNull
    public final TextView audioDuration;

    @NonNull
    public final Button audioRewind;

    @NonNull
    public final Button audioPrevious;

    @NonNull
    public final Button audioPlayPause;

    @NonNull
    public final Button audioNext;

    /**
     * Theme variable, null until setTheme stores one.
     */
    @Nullable
    protected BoltTheme mTheme;

    /**
     * The ten view parameters arrive in the same order as the fields are declared. Swapping two of
     * the same type, such as the title and subtitle TextViews, still compiles but wires up the
     * wrong views.
     */
    protected ActivityAudioPlayerBinding(Object _bindingComponent, View _root, int _localFieldCount,
            Button audioClose,
            TextView audioTitle,
            TextView audioSubtitle,
            SeekBar audioSeek,
            TextView audioElapsed,
            TextView audioDuration,
            Button audioRewind,
            Button audioPrevious,
            Button audioPlayPause,
            Button audioNext) {
        super(_bindingComponent, _root, _localFieldCount);
        this.audioClose = audioClose;
        this.audioTitle = audioTitle;
        this.audioSubtitle = audioSubtitle;
        this.audioSeek = audioSeek;
        this.audioElapsed = audioElapsed;
        this.audioDuration = audioDuration;
        this.audioRewind = audioRewind;
        this.audioPrevious = audioPrevious;
        this.audioPlayPause = audioPlayPause;
        this.audioNext = audioNext;
    }

    /**
     * Subclasses decide what storing a theme does.
     */
    public abstract void setTheme(@Nullable BoltTheme theme);
}
