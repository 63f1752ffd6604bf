// Written by hand as the data-binding compiler would generate it for res/layout/fragment_timelinegroup.xml.
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.google.android.material.tabs.TabLayout;

/**
 * Exposes the tab bar, the ViewPager2 pager, an error container and a loading mask of the timeline
 * group layout as final fields, plus a theme that subclasses store.
 */
public abstract class FragmentTimelinegroupBinding extends ViewDataBinding {
    @NonNull
    public final TabLayout tabbar;

    @NonNull
    public final ViewPager2 viewpager;

    @NonNull
    public final LinearLayout timelinegroupError;

    /**
     * Typed as plain View, so any view type can serve as the mask.
     */
    @NonNull
    public final View loadingMask;

    /**
     * Holds the theme last given to setTheme, or null before any call.
     */
    @Nullable
    protected BoltTheme mTheme;

    /**
     * Sends the first three arguments to ViewDataBinding and then assigns the four views once.
     * Being final, they cannot be replaced later.
     */
    protected FragmentTimelinegroupBinding(Object _bindingComponent, View _root, int _localFieldCount,
            TabLayout tabbar,
            ViewPager2 viewpager,
            LinearLayout timelinegroupError,
            View loadingMask) {
        super(_bindingComponent, _root, _localFieldCount);
        this.tabbar = tabbar;
        this.viewpager = viewpager;
        this.timelinegroupError = timelinegroupError;
        this.loadingMask = loadingMask;
    }

    /**
     * Each subclass decides what setting the theme does. FragmentTimelinegroupBindingImpl only
     * stores it.
     */
    public abstract void setTheme(@Nullable BoltTheme theme);
}
