// Written by hand as the data-binding compiler would generate it for res/layout/fragment_content.xml.
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.ViewStubProxy;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Exposes the five id-carrying parts of the content fragment layout as final fields, plus a theme
 * value that subclasses store.
 */
public abstract class FragmentContentBinding extends ViewDataBinding {
    /**
     * Wraps a ViewStub rather than holding a view directly. The content is reached through this
     * proxy, which gives the stub before it is inflated and the inflated view afterwards.
     */
    @NonNull
    public final ViewStubProxy contentContainer;

    @NonNull
    public final FrameLayout advertContainer;

    @NonNull
    public final FrameLayout paywallBannerContainer;

    @NonNull
    public final FrameLayout paywallContainer;

    /**
     * Typed as plain View because the binding only needs it as a view, not as any particular
     * widget.
     */
    @NonNull
    public final View loadingMask;

    /**
     * Starts null and holds whatever setTheme last stored.
     */
    @Nullable
    protected BoltTheme mTheme;

    /**
     * Hands the first three arguments to ViewDataBinding and then assigns the five parts once. The
     * final fields cannot change later.
     */
    protected FragmentContentBinding(Object _bindingComponent, View _root, int _localFieldCount,
            ViewStubProxy contentContainer,
            FrameLayout advertContainer,
            FrameLayout paywallBannerContainer,
            FrameLayout paywallContainer,
            View loadingMask) {
        super(_bindingComponent, _root, _localFieldCount);
        this.contentContainer = contentContainer;
        this.advertContainer = advertContainer;
        this.paywallBannerContainer = paywallBannerContainer;
        this.paywallContainer = paywallContainer;
        this.loadingMask = loadingMask;
    }

    /**
     * Each subclass decides what setting the theme does. FragmentContentBindingImpl only stores
     * it.
     */
    public abstract void setTheme(@Nullable BoltTheme theme);
}
