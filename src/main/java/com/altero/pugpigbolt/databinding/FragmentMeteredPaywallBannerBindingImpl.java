// Written by hand as the data-binding compiler would generate it for res/layout/fragment_metered_paywall_banner.xml.
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Resolves the banner message and action button by id in one pass over root, and keeps a theme on
 * request.
 */
public class FragmentMeteredPaywallBannerBindingImpl extends FragmentMeteredPaywallBannerBinding {
    /**
     * Slots per id: metered_banner_message 1, metered_banner_action 2. Changing a slot here
     * requires changing the matching cast below.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // Filled once per class load. The highest slot is 2, so the array passed to mapBindings
        // has 3 entries.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.metered_banner_message, 1);
        sViewsWithIds.put(R.id.metered_banner_action, 2);
    }

    /**
     * Scans the view tree once and forwards the filled array to the private constructor.
     */
    public FragmentMeteredPaywallBannerBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
    }

    /**
     * Slot 1 becomes the TextView message and slot 2 the Button action. A view of another type at
     * either id throws ClassCastException during construction.
     */
    private FragmentMeteredPaywallBannerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,
            (TextView) bindings[1],
            (Button) bindings[2]);
    }

    /**
     * Stores the theme and nothing more. The banner views are not restyled by this call.
     */
    @Override
    public void setTheme(@Nullable BoltTheme theme) {
        this.mTheme = theme;
    }
}
