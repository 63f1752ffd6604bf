// Written by hand as the data-binding compiler would generate it for res/layout/activity_image_gallery.xml.
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.Button;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Holds the gallery screen's ViewPager2 and close button, together with the theme variable.
 */
public abstract class ActivityImageGalleryBinding extends ViewDataBinding {
    /**
     * The pager's adapter and current page are not set by this binding.
     */
    @NonNull
    public final ViewPager2 galleryPager;

    @NonNull
    public final Button galleryClose;

    /**
     * Theme variable, null until setTheme is called.
     */
    @Nullable
    protected BoltTheme mTheme;

    /**
     * The pager comes first and the close button second, matching field order.
     */
    protected ActivityImageGalleryBinding(Object _bindingComponent, View _root, int _localFieldCount,
            ViewPager2 galleryPager,
            Button galleryClose) {
        super(_bindingComponent, _root, _localFieldCount);
        this.galleryPager = galleryPager;
        this.galleryClose = galleryClose;
    }

    public abstract void setTheme(@Nullable BoltTheme theme);
}
