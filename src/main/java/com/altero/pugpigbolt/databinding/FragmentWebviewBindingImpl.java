// Written by hand as the data-binding compiler would generate it for res/layout/fragment_webview.xml.
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.webview.BoltWebView;

/**
 * Finds the web view by id in one pass over the inflated tree and keeps a theme on request.
 */
public class FragmentWebviewBindingImpl extends FragmentWebviewBinding {
    /**
     * Maps R.id.webview to slot 1. Slot 0 is given to no id, so the array needs 2 entries.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // Built once per class load and shared by every instance.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.webview, 1);
    }

    /**
     * Runs mapBindings once over root with an array size of 2, then delegates to the private
     * constructor.
     */
    public FragmentWebviewBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, null, sViewsWithIds));
    }

    /**
     * Casts slot 1 to BoltWebView. If the view with that id is a plain WebView or any other type,
     * construction throws ClassCastException.
     */
    private FragmentWebviewBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,
            (BoltWebView) bindings[1]);
    }

    /**
     * Assigns mTheme only. The web view itself is not touched by this call.
     */
    @Override
    public void setTheme(@Nullable BoltTheme theme) {
        this.mTheme = theme;
    }
}
