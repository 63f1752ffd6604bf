// Written by hand as the data-binding compiler would generate it for res/layout/fragment_gallery_image.xml.
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Looks up the gallery image and caption by id in one pass over the inflated tree, and stores a
 * theme on request.
 */
public class FragmentGalleryImageBindingImpl extends FragmentGalleryImageBinding {
    /**
     * Slots per id: gallery_image 1, gallery_caption 2. Slot 0 is given to no id.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // Built once when the class loads. The highest slot is 2, so mapBindings is given an array
        // size of 3.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.gallery_image, 1);
        sViewsWithIds.put(R.id.gallery_caption, 2);
    }

    /**
     * Runs a single mapBindings pass over root, then delegates to the private constructor.
     */
    public FragmentGalleryImageBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
    }

    /**
     * Casts slot 1 to ImageView and slot 2 to TextView. If the two views were swapped in the
     * layout, construction would throw ClassCastException.
     */
    private FragmentGalleryImageBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,
            (ImageView) bindings[1],
            (TextView) bindings[2]);
    }

    /**
     * Assigns mTheme only. The image and caption are left untouched.
     */
    @Override
    public void setTheme(@Nullable BoltTheme theme) {
        this.mTheme = theme;
    }
}
