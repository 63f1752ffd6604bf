// Written by hand as the data-binding compiler would generate it for res/layout/activity_settings_content.xml.
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.webview.BoltWebView;

public class ActivitySettingsContentBindingImpl extends ActivitySettingsContentBinding {
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // toolbar maps to slot 1 and webview to slot 2, the indices the private constructor reads.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.toolbar, 1);
        sViewsWithIds.put(R.id.webview, 2);
    }

    public ActivitySettingsContentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Three slots cover indices 0 to 2, with slot 0 unused. A listed id that is missing from
        // the tree leaves its slot null.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
    }

    /**
     * Slot 2 is cast to BoltWebView, so the layout must declare that class, or a subclass, for the
     * webview id. A plain WebView there throws ClassCastException.
     */
    private ActivitySettingsContentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,
            (Toolbar) bindings[1],
            (BoltWebView) bindings[2]);
    }

    @Override
    public void setTheme(@Nullable BoltTheme theme) {
        // Only stores the theme.
        this.mTheme = theme;
    }
}
