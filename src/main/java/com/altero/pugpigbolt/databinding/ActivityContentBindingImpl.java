// Written by hand as the data-binding compiler would generate it for res/layout/activity_content.xml.
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.viewpager2.widget.ViewPager2;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.google.android.material.appbar.AppBarLayout;

public class ActivityContentBindingImpl extends ActivityContentBinding {
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // Maps the appbar, toolbar and pager ids to slots 1, 2 and 3, which are the indices the
        // private constructor reads.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.appbar, 1);
        sViewsWithIds.put(R.id.toolbar, 2);
        sViewsWithIds.put(R.id.pager, 3);
    }

    public ActivityContentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Asks for four slots, one more than the highest index, 3. A listed id that is not found
        // under root leaves its slot null.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
    }

    /**
     * The casts fix each slot's type: slot 1 is AppBarLayout, 2 is Toolbar and 3 is ViewPager2. A
     * layout that uses another class for one of those ids throws ClassCastException here.
     */
    private ActivityContentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,
            (AppBarLayout) bindings[1],
            (Toolbar) bindings[2],
            (ViewPager2) bindings[3]);
    }

    @Override
    public void setTheme(@Nullable BoltTheme theme) {
        // Only stores the theme.
        this.mTheme = theme;
    }
}
