// Written by hand as the data-binding compiler would generate it for res/layout/fragment_metered_paywall_banner.xml.
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Exposes the metered paywall banner's message text and action button as final fields, plus a
 * theme that subclasses store.
 */
public abstract class FragmentMeteredPaywallBannerBinding extends ViewDataBinding {
    @NonNull
    public final TextView meteredBannerMessage;

    @NonNull
    public final Button meteredBannerAction;

    /**
     * Holds the theme last passed to setTheme, or null before the first call.
     */
    @Nullable
    protected BoltTheme mTheme;

    /**
     * Passes the first three arguments to ViewDataBinding and then stores both views once. They
     * are final, so they cannot be swapped later.
     */
    protected FragmentMeteredPaywallBannerBinding(Object _bindingComponent, View _root, int _localFieldCount,
            TextView meteredBannerMessage,
            Button meteredBannerAction) {
        super(_bindingComponent, _root, _localFieldCount);
        this.meteredBannerMessage = meteredBannerMessage;
        this.meteredBannerAction = meteredBannerAction;
    }

    /**
     * Each subclass decides what setting the theme does. FragmentMeteredPaywallBannerBindingImpl
     * only stores it.
     */
    public abstract void setTheme(@Nullable BoltTheme theme);
}
