// Written by hand as the data-binding compiler would generate it for res/layout/fragment_paywall.xml.
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Exposes seven views of the paywall layout as final fields: a background, introduction and
 * message texts, purchase, subscribe and cancel buttons, and an already-subscribed text. It also
 * keeps a theme that subclasses store.
 */
public abstract class FragmentPaywallBinding extends ViewDataBinding {
    /**
     * Typed as plain View, so the layout may use any view type for the background.
     */
    @NonNull
    public final View paywallBackground;

    @NonNull
    public final TextView paywallIntroduction;

    @NonNull
    public final TextView paywallMessage;

    @NonNull
    public final Button paywallPurchaseButton;

    @NonNull
    public final Button paywallSubscribeButton;

    @NonNull
    public final TextView paywallAlreadySubscribed;

    @NonNull
    public final Button paywallCancelButton;

    /**
     * Holds the theme last passed to setTheme, or null before any call.
     */
    @Nullable
    protected BoltTheme mTheme;

    /**
     * Forwards the first three arguments to ViewDataBinding and then stores the seven views once,
     * in the same order as the parameters.
     */
    protected FragmentPaywallBinding(Object _bindingComponent, View _root, int _localFieldCount,
            View paywallBackground,
            TextView paywallIntroduction,
            TextView paywallMessage,
            Button paywallPurchaseButton,
            Button paywallSubscribeButton,
            TextView paywallAlreadySubscribed,
            Button paywallCancelButton) {
        super(_bindingComponent, _root, _localFieldCount);
        this.paywallBackground = paywallBackground;
        this.paywallIntroduction = paywallIntroduction;
        this.paywallMessage = paywallMessage;
        this.paywallPurchaseButton = paywallPurchaseButton;
        this.paywallSubscribeButton = paywallSubscribeButton;
        this.paywallAlreadySubscribed = paywallAlreadySubscribed;
        this.paywallCancelButton = paywallCancelButton;
    }

    /**
     * Each subclass decides what setting the theme does. FragmentPaywallBindingImpl only stores
     * it.
     */
    public abstract void setTheme(@Nullable BoltTheme theme);
}
