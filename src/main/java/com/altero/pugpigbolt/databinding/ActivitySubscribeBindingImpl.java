// Written by hand as the data-binding compiler would generate it for res/layout/activity_subscribe.xml.
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.google.android.material.button.MaterialButtonToggleGroup;

/**
 * Binds the nine id-carrying views of the subscribe layout into final fields when constructed, and
 * keeps a theme value that setTheme stores.
 */
public class ActivitySubscribeBindingImpl extends ActivitySubscribeBinding {
    /**
     * Maps each view id to its slot in the array that mapBindings fills. It is built once when the
     * class loads and shared by every instance. Slot 0 is given to no id.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // The slots run 1 to 9 with none skipped, so the highest slot plus one gives the array
        // length of 10 passed to mapBindings below.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.subscribe_title, 1);
        sViewsWithIds.put(R.id.subscribe_subtitle, 2);
        sViewsWithIds.put(R.id.subscribed_already, 3);
        sViewsWithIds.put(R.id.subscribe_toggle, 4);
        sViewsWithIds.put(R.id.subscribe_feature, 5);
        sViewsWithIds.put(R.id.subscription_options, 6);
        sViewsWithIds.put(R.id.subscription_subscribed_button, 7);
        sViewsWithIds.put(R.id.subscribe_notes, 8);
        sViewsWithIds.put(R.id.subscribe_cancelbutton, 9);
    }

    /**
     * Walks the view tree under root once, placing each view whose id is in sViewsWithIds at its
     * slot. It then hands the filled array to the private constructor.
     */
    public ActivitySubscribeBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, null, sViewsWithIds));
    }

    /**
     * Casts slots 1 to 9 to their widget types in the order the base constructor expects. A view
     * with a listed id but another type throws ClassCastException here. The zero tells
     * ViewDataBinding there are no observable fields to track.
     */
    private ActivitySubscribeBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,
            (TextView) bindings[1],
            (TextView) bindings[2],
            (TextView) bindings[3],
            (MaterialButtonToggleGroup) bindings[4],
            (LinearLayout) bindings[5],
            (LinearLayout) bindings[6],
            (Button) bindings[7],
            (TextView) bindings[8],
            (Button) bindings[9]);
    }

    /**
     * Only stores the theme, which may be null. No view is changed and no rebind is requested by
     * this method.
     */
    @Override
    public void setTheme(@Nullable BoltTheme theme) {
        this.mTheme = theme;
    }
}
