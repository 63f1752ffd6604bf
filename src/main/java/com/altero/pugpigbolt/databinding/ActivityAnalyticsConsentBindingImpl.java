// Written by hand as the data-binding compiler would generate it for res/layout/activity_analytics_consent.xml.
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

public class ActivityAnalyticsConsentBindingImpl extends ActivityAnalyticsConsentBinding {
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // Maps each view id in the layout to its slot in the array that mapBindings fills. Slots 1
        // to 4 line up with the casts in the private constructor, so reordering one side without
        // the other gives views the wrong types.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.consent_title, 1);
        sViewsWithIds.put(R.id.consent_message, 2);
        sViewsWithIds.put(R.id.consent_accept, 3);
        sViewsWithIds.put(R.id.consent_decline, 4);
    }

    public ActivityAnalyticsConsentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Asks for 5 slots, one more than the highest index used, because the indices start at 1.
        // A listed id that is missing from the tree leaves its slot null.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, sViewsWithIds));
    }

    private ActivityAnalyticsConsentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,
            (TextView) bindings[1],
            (TextView) bindings[2],
            (Button) bindings[3],
            (Button) bindings[4]);
    }

    @Override
    public void setTheme(@Nullable BoltTheme theme) {
        // Only stores the theme; it requests no rebind.
        this.mTheme = theme;
    }
}
