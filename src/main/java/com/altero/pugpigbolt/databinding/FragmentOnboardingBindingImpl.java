// Written by hand as the data-binding compiler would generate it for res/layout/fragment_onboarding.xml.
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Resolves the onboarding title, message, options container and the action, skip and next buttons
 * by id in one pass, and stores a theme on request.
 */
public class FragmentOnboardingBindingImpl extends FragmentOnboardingBinding {
    /**
     * Slots per id: onboarding_title 1, message 2, options 3, action 4, skip 5, next 6. The slot
     * number fixes which constructor argument each view becomes.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // Built once when the class loads. Six ids in slots 1 to 6 give an array size of 7.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.onboarding_title, 1);
        sViewsWithIds.put(R.id.onboarding_message, 2);
        sViewsWithIds.put(R.id.onboarding_options, 3);
        sViewsWithIds.put(R.id.onboarding_action, 4);
        sViewsWithIds.put(R.id.onboarding_skip, 5);
        sViewsWithIds.put(R.id.onboarding_next, 6);
    }

    /**
     * Walks root once with mapBindings and passes the result to the private constructor.
     */
    public FragmentOnboardingBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, null, sViewsWithIds));
    }

    /**
     * Casts slots 1 and 2 to TextView, slot 3 to LinearLayout and slots 4 to 6 to Button. Swapping
     * the skip and next ids in the layout would swap the fields silently, because both are Button.
     */
    private FragmentOnboardingBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,
            (TextView) bindings[1],
            (TextView) bindings[2],
            (LinearLayout) bindings[3],
            (Button) bindings[4],
            (Button) bindings[5],
            (Button) bindings[6]);
    }

    /**
     * Only stores the theme. None of the onboarding views change as a result of this call.
     */
    @Override
    public void setTheme(@Nullable BoltTheme theme) {
        this.mTheme = theme;
    }
}
