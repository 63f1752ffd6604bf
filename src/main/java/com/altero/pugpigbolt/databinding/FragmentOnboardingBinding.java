// Written by hand as the data-binding compiler would generate it for res/layout/fragment_onboarding.xml.
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Exposes the six id-carrying views of the onboarding layout as final fields: a title, a message,
 * an options container and three buttons. It also keeps a theme that subclasses store.
 */
public abstract class FragmentOnboardingBinding extends ViewDataBinding {
    @NonNull
    public final TextView onboardingTitle;

    @NonNull
    public final TextView onboardingMessage;

    @NonNull
    public final LinearLayout onboardingOptions;

    @NonNull
    public final Button onboardingAction;

    @NonNull
    public final Button onboardingSkip;

    @NonNull
    public final Button onboardingNext;

    /**
     * Null until setTheme is called, and null may also be passed in.
     */
    @Nullable
    protected BoltTheme mTheme;

    /**
     * Hands the first three arguments to ViewDataBinding, then assigns all six views once in
     * declaration order. They cannot be reassigned afterwards.
     */
    protected FragmentOnboardingBinding(Object _bindingComponent, View _root, int _localFieldCount,
            TextView onboardingTitle,
            TextView onboardingMessage,
            LinearLayout onboardingOptions,
            Button onboardingAction,
            Button onboardingSkip,
            Button onboardingNext) {
        super(_bindingComponent, _root, _localFieldCount);
        this.onboardingTitle = onboardingTitle;
        this.onboardingMessage = onboardingMessage;
        this.onboardingOptions = onboardingOptions;
        this.onboardingAction = onboardingAction;
        this.onboardingSkip = onboardingSkip;
        this.onboardingNext = onboardingNext;
    }

    /**
     * Each subclass decides what setting the theme does. FragmentOnboardingBindingImpl only
     * assigns it to mTheme.
     */
    public abstract void setTheme(@Nullable BoltTheme theme);
}
