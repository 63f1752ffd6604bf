// Written by hand as the data-binding compiler would generate it for res/layout/fragment_gallery_image.xml.
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Exposes the gallery image view and its caption as final fields, plus a theme that subclasses
 * store.
 */
public abstract class FragmentGalleryImageBinding extends ViewDataBinding {
    @NonNull
    public final ImageView galleryImage;

    @NonNull
    public final TextView galleryCaption;

    /**
     * Null until setTheme runs, and null may also be passed in.
     */
    @Nullable
    protected BoltTheme mTheme;

    /**
     * Forwards the first three arguments to ViewDataBinding and assigns the image and caption
     * once.
     */
    protected FragmentGalleryImageBinding(Object _bindingComponent, View _root, int _localFieldCount,
            ImageView galleryImage,
            TextView galleryCaption) {
        super(_bindingComponent, _root, _localFieldCount);
        this.galleryImage = galleryImage;
        this.galleryCaption = galleryCaption;
    }

    /**
     * Each subclass decides what setting the theme does. FragmentGalleryImageBindingImpl only
     * stores it.
     */
    public abstract void setTheme(@Nullable BoltTheme theme);
}
