// Written by hand as the data-binding compiler would generate it for res/layout/activity_onboarding.xml.
package com.altero.pugpigbolt.databinding;

import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Exposes only the onboarding pager, a ViewPager2, alongside the theme variable. Its pages are
 * supplied by whoever owns the binding.
 */
public abstract class ActivityOnboardingBinding extends ViewDataBinding {
    @NonNull
    public final ViewPager2 onboardingPager;

    /**
     * Null until setTheme stores a theme.
     */
    @Nullable
    protected BoltTheme mTheme;

    /**
     * The single pager is stored once and cannot be replaced afterwards.
     */
    protected ActivityOnboardingBinding(Object _bindingComponent, View _root, int _localFieldCount,
            ViewPager2 onboardingPager) {
        super(_bindingComponent, _root, _localFieldCount);
        this.onboardingPager = onboardingPager;
    }

    public abstract void setTheme(@Nullable BoltTheme theme);
}
