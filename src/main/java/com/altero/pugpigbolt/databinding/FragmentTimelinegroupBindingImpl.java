// Written by hand as the data-binding compiler would generate it for res/layout/fragment_timelinegroup.xml.
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.viewpager2.widget.ViewPager2;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.google.android.material.tabs.TabLayout;

/**
 * Resolves the tab bar, pager, error container and loading mask by id in a single pass over root,
 * and stores a theme on request.
 */
public class FragmentTimelinegroupBindingImpl extends FragmentTimelinegroupBinding {
    /**
     * Slots per id: tabbar 1, viewpager 2, timelinegroup_error 3, loading_mask 4. The same tabbar
     * id is slot 3 in ActivityTabcontainerBindingImpl, because each binding class keeps its own
     * map.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // Built once when the class loads. The highest slot is 4, so the array passed to
        // mapBindings has 5 entries.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.tabbar, 1);
        sViewsWithIds.put(R.id.viewpager, 2);
        sViewsWithIds.put(R.id.timelinegroup_error, 3);
        sViewsWithIds.put(R.id.loading_mask, 4);
    }

    /**
     * Walks the view tree once with mapBindings and hands the array to the private constructor.
     */
    public FragmentTimelinegroupBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, sViewsWithIds));
    }

    /**
     * Casts slot 1 to TabLayout, slot 2 to ViewPager2 and slot 3 to LinearLayout, and passes slot
     * 4 as a plain View. A wrongly typed view at slots 1 to 3 throws ClassCastException.
     */
    private FragmentTimelinegroupBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,
            (TabLayout) bindings[1],
            (ViewPager2) bindings[2],
            (LinearLayout) bindings[3],
            (View) bindings[4]);
    }

    /**
     * Only stores the theme. The tabs and pager are not restyled by this call.
     */
    @Override
    public void setTheme(@Nullable BoltTheme theme) {
        this.mTheme = theme;
    }
}
