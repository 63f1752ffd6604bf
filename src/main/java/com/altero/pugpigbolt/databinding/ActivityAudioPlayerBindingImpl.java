// Written by hand as the data-binding compiler would generate it for res/layout/activity_audio_player.xml.
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public class ActivityAudioPlayerBindingImpl extends ActivityAudioPlayerBinding {
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // Each view id maps to a slot from 1 to 10, in the order the private constructor casts and
        // passes them. For example, slot 4 is the seek bar and slot 9 is play/pause.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.audio_close, 1);
        sViewsWithIds.put(R.id.audio_title, 2);
        sViewsWithIds.put(R.id.audio_subtitle, 3);
        sViewsWithIds.put(R.id.audio_seek, 4);
        sViewsWithIds.put(R.id.audio_elapsed, 5);
        sViewsWithIds.put(R.id.audio_duration, 6);
        sViewsWithIds.put(R.id.audio_rewind, 7);
        sViewsWithIds.put(R.id.audio_previous, 8);
        sViewsWithIds.put(R.id.audio_play_pause, 9);
        sViewsWithIds.put(R.id.audio_next, 10);
    }

    public ActivityAudioPlayerBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Eleven slots cover indices 0 to 10. Slot 0 is never read, so the array is one longer
        // than the ten ids listed.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, null, sViewsWithIds));
    }

    /**
     * Casting each slot fixes its expected widget type. If the layout gives a listed id to another
     * kind of view, construction fails with a ClassCastException.
     */
    private ActivityAudioPlayerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,
            (Button) bindings[1],
            (TextView) bindings[2],
            (TextView) bindings[3],
            (SeekBar) bindings[4],
            (TextView) bindings[5],
            (TextView) bindings[6],
            (Button) bindings[7],
            (Button) bindings[8],
            (Button) bindings[9],
            (Button) bindings[10]);
    }

    @Override
    public void setTheme(@Nullable BoltTheme theme) {
        // Keeps the theme in mTheme without touching any view.
        this.mTheme = theme;
    }
}
