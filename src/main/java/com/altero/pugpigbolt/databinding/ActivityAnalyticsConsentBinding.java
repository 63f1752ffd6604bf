// Written by hand as the data-binding compiler would generate it for res/layout/activity_analytics_consent.xml.
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Holds typed references to the consent screen's title, message and two buttons, plus the theme
 * variable. Subclasses look the views up and pass them in.
 */
public abstract class ActivityAnalyticsConsentBinding extends ViewDataBinding {
    @NonNull
    public final TextView consentTitle;

    @NonNull
    public final TextView consentMessage;

    @NonNull
    public final Button consentAccept;

    @NonNull
    public final Button consentDecline;

    /**
     * Stays null until setTheme is called, and can be set back to null.
     */
    @Nullable
    protected BoltTheme mTheme;

    /**
     * The four views are stored once and never reassigned, so they remain the views found when the
     * binding was built.
     */
    protected ActivityAnalyticsConsentBinding(Object _bindingComponent, View _root, int _localFieldCount,
            TextView consentTitle,
            TextView consentMessage,
            Button consentAccept,
            Button consentDecline) {
        super(_bindingComponent, _root, _localFieldCount);
        this.consentTitle = consentTitle;
        this.consentMessage = consentMessage;
        this.consentAccept = consentAccept;
        this.consentDecline = consentDecline;
    }

    public abstract void setTheme(@Nullable BoltTheme theme);
}
