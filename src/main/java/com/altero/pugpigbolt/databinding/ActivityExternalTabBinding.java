// Written by hand as the data-binding compiler would generate it for res/layout/activity_external_tab.xml.
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Holds the external tab screen's toolbar and a FrameLayout container, plus the theme variable.
 */
public abstract class ActivityExternalTabBinding extends ViewDataBinding {
    @NonNull
    public final Toolbar toolbar;

    @NonNull
    public final FrameLayout tabContainer;

    /**
     * Null until setTheme stores a theme.
     */
    @Nullable
    protected BoltTheme mTheme;

    /**
     * The toolbar comes first and the container second, matching field order. Both are final and
     * fixed at construction.
     */
    protected ActivityExternalTabBinding(Object _bindingComponent, View _root, int _localFieldCount,
            Toolbar toolbar,
            FrameLayout tabContainer) {
        super(_bindingComponent, _root, _localFieldCount);
        this.toolbar = toolbar;
        this.tabContainer = tabContainer;
    }

    public abstract void setTheme(@Nullable BoltTheme theme);
}
