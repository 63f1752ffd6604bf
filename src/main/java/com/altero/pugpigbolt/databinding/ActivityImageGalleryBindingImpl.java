// Written by hand as the data-binding compiler would generate it for res/layout/activity_image_gallery.xml.
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.viewpager2.widget.ViewPager2;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public class ActivityImageGalleryBindingImpl extends ActivityImageGalleryBinding {
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // gallery_pager goes to slot 1 and gallery_close to slot 2, the same indices the private
        // constructor reads.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.gallery_pager, 1);
        sViewsWithIds.put(R.id.gallery_close, 2);
    }

    public ActivityImageGalleryBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Three slots cover indices 0 to 2. Slot 0 is never read, and a missing id leaves its slot
        // null.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
    }

    /**
     * Slot 1 must hold a ViewPager2 and slot 2 a Button or a subclass of it. Any other class
     * throws ClassCastException here.
     */
    private ActivityImageGalleryBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,
            (ViewPager2) bindings[1],
            (Button) bindings[2]);
    }

    @Override
    public void setTheme(@Nullable BoltTheme theme) {
        // Stores the theme without updating any views.
        this.mTheme = theme;
    }
}
