// Written by hand as the data-binding compiler would generate it for res/layout/activity_content.xml.
package com.altero.pugpigbolt.databinding;

import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.google.android.material.appbar.AppBarLayout;

/**
 * Holds the content screen's app bar, toolbar and ViewPager2 pager, together with the theme
 * variable.
 */
public abstract class ActivityContentBinding extends ViewDataBinding {
    @NonNull
    public final AppBarLayout appbar;

    @NonNull
    public final Toolbar toolbar;

    /**
     * The adapter and pages are supplied by whoever owns the binding.
     */
    @NonNull
    public final ViewPager2 pager;

    /**
     * Theme variable, which stays null until setTheme is called.
     */
    @Nullable
    protected BoltTheme mTheme;

    /**
     * Stores the three views in declaration order. They are final, so a binding cannot be pointed
     * at other views later.
     */
    protected ActivityContentBinding(Object _bindingComponent, View _root, int _localFieldCount,
            AppBarLayout appbar,
            Toolbar toolbar,
            ViewPager2 pager) {
        super(_bindingComponent, _root, _localFieldCount);
        this.appbar = appbar;
        this.toolbar = toolbar;
        this.pager = pager;
    }

    public abstract void setTheme(@Nullable BoltTheme theme);
}
