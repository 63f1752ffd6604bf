// Written by hand as the data-binding compiler would generate it for res/layout/activity_tabcontainer.xml.
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.google.android.material.tabs.TabLayout;

/**
 * Resolves the toolbar, tab container and tab bar by id in one pass over the inflated view tree,
 * and stores a theme on request.
 */
public class ActivityTabcontainerBindingImpl extends ActivityTabcontainerBinding {
    /**
     * Slots per id: toolbar 1, tab_container 2, tabbar 3. R.id.tabbar also appears in
     * FragmentTimelinegroupBindingImpl at slot 1, which is harmless because each class has its own
     * map.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // Built once when the class loads. The highest slot is 3, so the array passed to
        // mapBindings has 4 entries.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.toolbar, 1);
        sViewsWithIds.put(R.id.tab_container, 2);
        sViewsWithIds.put(R.id.tabbar, 3);
    }

    /**
     * Runs mapBindings once over root and forwards the resulting array to the private constructor.
     */
    public ActivityTabcontainerBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
    }

    /**
     * Casts slots 1 to 3 to Toolbar, FrameLayout and TabLayout. A mismatched view type throws
     * ClassCastException during construction.
     */
    private ActivityTabcontainerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,
            (Toolbar) bindings[1],
            (FrameLayout) bindings[2],
            (TabLayout) bindings[3]);
    }

    /**
     * Only assigns mTheme. Nothing visible changes as a result of this call.
     */
    @Override
    public void setTheme(@Nullable BoltTheme theme) {
        this.mTheme = theme;
    }
}
