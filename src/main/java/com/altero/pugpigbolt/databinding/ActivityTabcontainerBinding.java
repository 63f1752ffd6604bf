// Written by hand as the data-binding compiler would generate it for res/layout/activity_tabcontainer.xml.
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.google.android.material.tabs.TabLayout;

/**
 * Exposes the toolbar, the frame that hosts tab content and the tab bar of the tab container
 * layout as final fields. It also keeps a theme that subclasses store through setTheme.
 */
public abstract class ActivityTabcontainerBinding extends ViewDataBinding {
    @NonNull
    public final Toolbar toolbar;

    @NonNull
    public final FrameLayout tabContainer;

    @NonNull
    public final TabLayout tabbar;

    /**
     * Holds the theme last passed to setTheme. It is null until setTheme is first called, and null
     * may also be passed in.
     */
    @Nullable
    protected BoltTheme mTheme;

    /**
     * Passes the first three arguments unchanged to ViewDataBinding, then stores the three views
     * as given. They cannot be reassigned afterwards.
     */
    protected ActivityTabcontainerBinding(Object _bindingComponent, View _root, int _localFieldCount,
            Toolbar toolbar,
            FrameLayout tabContainer,
            TabLayout tabbar) {
        super(_bindingComponent, _root, _localFieldCount);
        this.toolbar = toolbar;
        this.tabContainer = tabContainer;
        this.tabbar = tabbar;
    }

    /**
     * Each subclass decides what setting the theme does. ActivityTabcontainerBindingImpl only
     * assigns it to mTheme.
     */
    public abstract void setTheme(@Nullable BoltTheme theme);
}
