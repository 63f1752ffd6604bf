// Written by hand as the data-binding compiler would generate it for res/layout/activity_onboarding.xml.
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.viewpager2.widget.ViewPager2;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public class ActivityOnboardingBindingImpl extends ActivityOnboardingBinding {
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // The one id, onboarding_pager, maps to slot 1, which the private constructor reads.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.onboarding_pager, 1);
    }

    public ActivityOnboardingBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Two slots: index 1 for the pager and the unused index 0. If onboarding_pager is absent
        // from the tree, slot 1 stays null.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, null, sViewsWithIds));
    }

    /**
     * Slot 1 is cast to ViewPager2, so a different view class under that id fails here.
     */
    private ActivityOnboardingBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,
            (ViewPager2) bindings[1]);
    }

    @Override
    public void setTheme(@Nullable BoltTheme theme) {
        // Only stores the theme.
        this.mTheme = theme;
    }
}
