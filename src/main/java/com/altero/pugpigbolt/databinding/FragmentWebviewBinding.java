// Written by hand as the data-binding compiler would generate it for res/layout/fragment_webview.xml.
package com.altero.pugpigbolt.databinding;

import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.webview.BoltWebView;

/**
 * Exposes the layout's single BoltWebView as a final field, plus a theme that subclasses store.
 */
public abstract class FragmentWebviewBinding extends ViewDataBinding {
    @NonNull
    public final BoltWebView webview;

    /**
     * Null until setTheme is called, and null may also be passed in.
     */
    @Nullable
    protected BoltTheme mTheme;

    /**
     * Gives the first three arguments to ViewDataBinding and stores the web view once. It cannot
     * be reassigned afterwards.
     */
    protected FragmentWebviewBinding(Object _bindingComponent, View _root, int _localFieldCount,
            BoltWebView webview) {
        super(_bindingComponent, _root, _localFieldCount);
        this.webview = webview;
    }

    /**
     * Each subclass decides what setting the theme does. FragmentWebviewBindingImpl only stores
     * it.
     */
    public abstract void setTheme(@Nullable BoltTheme theme);
}
