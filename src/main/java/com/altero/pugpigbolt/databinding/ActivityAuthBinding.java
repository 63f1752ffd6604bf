// Written by hand as the data-binding compiler would generate it for res/layout/activity_auth.xml.
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Exposes the auth screen's views: a logo, a title and subtitle, a LinearLayout container for
 * fields, a message line, the submit button, the forgotten and help texts, and a cancel button.
 */
public abstract class ActivityAuthBinding extends ViewDataBinding {
    @NonNull
    public final ImageView authLogo;

    @NonNull
    public final TextView authTitle;

    @NonNull
    public final TextView authSubtitle;

    /**
     * Only the container is bound, so the individual inputs cannot be reached from this binding
     * and must be found or added inside it.
     */
    @NonNull
    public final LinearLayout authFields;

    @NonNull
    public final TextView authMessage;

    @NonNull
    public final Button authSubmit;

    /**
     * authForgotten, authHelpheading and authNeedhelp are TextViews, not buttons. Any click
     * handling on them is attached by the code that uses the binding.
     */
    @NonNull
    public final TextView authForgotten;

    @NonNull
    public final TextView authHelpheading;

    @NonNull
    public final TextView authNeedhelp;

    @NonNull
    public final Button authCancel;

    /**
     * Theme variable, null until it is set.
     */
    @Nullable
    protected BoltTheme mTheme;

    /**
     * The parameter order matches the field order, with authLogo first and authCancel tenth.
     */
    protected ActivityAuthBinding(Object _bindingComponent, View _root, int _localFieldCount,
            ImageView authLogo,
            TextView authTitle,
            TextView authSubtitle,
            LinearLayout authFields,
            TextView authMessage,
            Button authSubmit,
            TextView authForgotten,
            TextView authHelpheading,
            TextView authNeedhelp,
            Button authCancel) {
        super(_bindingComponent, _root, _localFieldCount);
        this.authLogo = authLogo;
        this.authTitle = authTitle;
        this.authSubtitle = authSubtitle;
        this.authFields = authFields;
        this.authMessage = authMessage;
        this.authSubmit = authSubmit;
        this.authForgotten = authForgotten;
        this.authHelpheading = authHelpheading;
        this.authNeedhelp = authNeedhelp;
        this.authCancel = authCancel;
    }

    public abstract void setTheme(@Nullable BoltTheme theme);
}
