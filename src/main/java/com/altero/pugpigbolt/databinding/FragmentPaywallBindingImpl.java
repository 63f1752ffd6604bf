// Written by hand as the data-binding compiler would generate it for res/layout/fragment_paywall.xml.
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
 * Resolves the paywall's seven id-carrying views in one pass over root, and stores a theme on
 * request.
 */
public class FragmentPaywallBindingImpl extends FragmentPaywallBinding {
    /**
     * Slots per id: paywall_background 1, introduction 2, message 3, purchase_button 4,
     * subscribe_button 5, already_subscribed 6, cancel_button 7. Slot 0 is given to no id.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // Filled once per class load. The highest slot is 7, so the array passed to mapBindings
        // has 8 entries.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.paywall_background, 1);
        sViewsWithIds.put(R.id.paywall_introduction, 2);
        sViewsWithIds.put(R.id.paywall_message, 3);
        sViewsWithIds.put(R.id.paywall_purchase_button, 4);
        sViewsWithIds.put(R.id.paywall_subscribe_button, 5);
        sViewsWithIds.put(R.id.paywall_already_subscribed, 6);
        sViewsWithIds.put(R.id.paywall_cancel_button, 7);
    }

    /**
     * Runs mapBindings once over the root view, then delegates to the private constructor.
     */
    public FragmentPaywallBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, null, sViewsWithIds));
    }

    /**
     * Slot 1 is passed as a plain View, slots 2, 3 and 6 are cast to TextView, and slots 4, 5 and
     * 7 to Button. A type mismatch at any slot throws ClassCastException during construction.
     */
    private FragmentPaywallBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,
            (View) bindings[1],
            (TextView) bindings[2],
            (TextView) bindings[3],
            (Button) bindings[4],
            (Button) bindings[5],
            (TextView) bindings[6],
            (Button) bindings[7]);
    }

    /**
     * Assigns mTheme only. No paywall view is restyled and no rebind is requested here.
     */
    @Override
    public void setTheme(@Nullable BoltTheme theme) {
        this.mTheme = theme;
    }
}
