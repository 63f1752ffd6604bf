// Written by hand as the data-binding compiler would generate it for res/layout/activity_settings_content.xml.
package com.altero.pugpigbolt.databinding;

import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.webview.BoltWebView;

/**
 * Holds the settings content screen's toolbar and the app's BoltWebView, together with the theme
 * variable.
 */
public abstract class ActivitySettingsContentBinding extends ViewDataBinding {
    @NonNull
    public final Toolbar toolbar;

    /**
     * Typed as BoltWebView rather than a plain WebView, so callers can reach its own methods
     * without casting.
     */
    @NonNull
    public final BoltWebView webview;

    /**
     * Null until setTheme is called.
     */
    @Nullable
    protected BoltTheme mTheme;

    /**
     * The toolbar comes first and the web view second, matching field order.
     */
    protected ActivitySettingsContentBinding(Object _bindingComponent, View _root, int _localFieldCount,
            Toolbar toolbar,
            BoltWebView webview) {
        super(_bindingComponent, _root, _localFieldCount);
        this.toolbar = toolbar;
        this.webview = webview;
    }

    public abstract void setTheme(@Nullable BoltTheme theme);
}
