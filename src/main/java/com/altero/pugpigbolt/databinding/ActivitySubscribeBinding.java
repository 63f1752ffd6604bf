// Written by hand as the data-binding compiler would generate it for res/layout/activity_subscribe.xml.
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.google.android.material.button.MaterialButtonToggleGroup;

/**
 * Holds the subscribe screen's views: a title and subtitle, an already-subscribed note, a
 * MaterialButtonToggleGroup, two LinearLayout containers, a subscribed button, notes text and a
 * cancel button, plus the theme variable.
 */
public abstract class ActivitySubscribeBinding extends ViewDataBinding {
    @NonNull
    public final TextView subscribeTitle;

    @NonNull
    public final TextView subscribeSubtitle;

    @NonNull
    public final TextView subscribedAlready;

    /**
     * Nothing in this binding sets the toggle group's buttons or its checked state.
     */
    @NonNull
    public final MaterialButtonToggleGroup subscribeToggle;

    /**
     * subscribeFeature and subscriptionOptions are bare containers. Their child rows are not
     * bound, so code must add them or find them inside.
     */
    @NonNull
    public final LinearLayout subscribeFeature;

    @NonNull
    public final LinearLayout subscriptionOptions;

    @NonNull
    public final Button subscriptionSubscribedButton;

    @NonNull
    public final TextView subscribeNotes;

    @NonNull
    public final Button subscribeCancelbutton;

    /**
     * Null until setTheme is called.
     */
    @Nullable
    protected BoltTheme mTheme;

    /**
     * The nine views follow field order. subscribeTitle, subscribeSubtitle and subscribedAlready
     * are three TextViews in a row, so swapping arguments among them would still compile but bind
     * the wrong text.
     */
    protected ActivitySubscribeBinding(Object _bindingComponent, View _root, int _localFieldCount,
            TextView subscribeTitle,
            TextView subscribeSubtitle,
            TextView subscribedAlready,
            MaterialButtonToggleGroup subscribeToggle,
            LinearLayout subscribeFeature,
            LinearLayout subscriptionOptions,
            Button subscriptionSubscribedButton,
            TextView subscribeNotes,
            Button subscribeCancelbutton) {
        super(_bindingComponent, _root, _localFieldCount);
        this.subscribeTitle = subscribeTitle;
        this.subscribeSubtitle = subscribeSubtitle;
        this.subscribedAlready = subscribedAlready;
        this.subscribeToggle = subscribeToggle;
        this.subscribeFeature = subscribeFeature;
        this.subscriptionOptions = subscriptionOptions;
        this.subscriptionSubscribedButton = subscriptionSubscribedButton;
        this.subscribeNotes = subscribeNotes;
        this.subscribeCancelbutton = subscribeCancelbutton;
    }

    /**
     * Each subclass decides what setting the theme does.
     */
    public abstract void setTheme(@Nullable BoltTheme theme);
}
