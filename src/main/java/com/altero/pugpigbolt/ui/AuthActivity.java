/*
 * Builds an account form at runtime from the subclass's auth config: each parameter becomes an
 * EditText, added in config order and remembered by name. Submit collects name-to-text pairs and
 * passes them to onSubmit. The subclass supplies the config, the styling and the reactions to a
 * submit and to an auth change. Auth change messages, registered with the auth service under this
 * activity's hash code, are shown on the UI thread before onAuthChanged runs.
 */
package com.altero.pugpigbolt.ui;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingUtil;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityAuthBinding;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.net.analytics.AnalyticsDispatcher;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form screen for a Pugpig-style account: one field per parameter of getAuthConfig(), a submit
 * button that hands name to value to onSubmit, and the auth server's message shown on each auth
 * change.
 */
public abstract class AuthActivity extends BaseActivity {

    protected ActivityAuthBinding binding;
    protected BoltTheme theme;
    protected Auth auth;
    protected AnalyticsDispatcher analytics;

    /**
     * Insertion-ordered so fields keep the config's order. A repeated parameter name replaces the
     * earlier entry, so only the last such field is submitted or returned by fieldFor.
     */
    private final Map<String, EditText> fields = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        theme = App.getTheme();
        auth = App.getAuth();
        analytics = App.getAnalytics();

        binding = DataBindingUtil.setContentView(this, R.layout.activity_auth);
        binding.setTheme(theme);

        BoltConfig.PugpigAuthConfig config = getAuthConfig();
        // A null config gives a form with no fields and hides the forgotten-password and help
        // links.
        int count = config != null ? config.numberOfParameters() : 0;
        for (int i = 0; i < count; i++) {
            EditText field = new EditText(this);
            String name = config.nameForParameter(i);
            field.setHint(name);
            field.setSingleLine(true);
            // Password and email parameters get the matching keyboard and masking; every other
            // type is plain text.
            field.setInputType(inputTypeFor(config.typeForParameter(i)));
            field.setTextColor(getFieldTextColour());
            field.setBackgroundColor(getFieldBackgroundColour());
            field.setTypeface(getFieldFont());
            field.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            binding.authFields.addView(field);
            fields.put(name, field);
        }

        binding.authForgotten.setVisibility(config != null && config.showForgottenPasswordLink ? View.VISIBLE : View.GONE);
        binding.authHelpheading.setVisibility(config != null && config.showHelpLink ? View.VISIBLE : View.GONE);
        binding.authNeedhelp.setVisibility(config != null && config.showHelpLink ? View.VISIBLE : View.GONE);
        // The config names no page of its own for these links; both open the account service.
        View.OnClickListener openAccountSite = v -> {
            if (config != null && config.url != null) {
                App.handleDeepLink(this, Uri.parse(config.url.toString()), false);
            }
        };
        binding.authForgotten.setOnClickListener(openAccountSite);
        binding.authNeedhelp.setOnClickListener(openAccountSite);

        binding.authMessage.setText(null);
        binding.authSubmit.setOnClickListener(v -> submit());
        binding.authCancel.setOnClickListener(v -> finish());

        // Views are updated through runOnUiThread, so the message can arrive on any thread.
        auth.addOnAuthChanged(hashCode(), message -> runOnUiThread(() -> {
            binding.authMessage.setText(message);
            // An empty or null message hides the message view.
            binding.authMessage.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
            onAuthChanged();
        }));
    }

    protected void submit() {
        HashMap<String, String> params = new HashMap<>();
        for (Map.Entry<String, EditText> field : fields.entrySet()) {
            // Untouched fields submit an empty string, never null.
            params.put(field.getKey(), field.getValue().getText().toString());
        }
        // params is a HashMap, so subclasses cannot rely on field order.
        onSubmit(params);
    }

    /** The field for a parameter, or null; subclasses use it to prefill a value. */
    protected EditText fieldFor(String name) {
        return fields.get(name);
    }

    private static int inputTypeFor(BoltConfig.AuthConfigParamType type) {
        switch (type) {
            case password: return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            case email:    return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            default:       return InputType.TYPE_CLASS_TEXT;
        }
    }

    protected abstract String getThemeName();

    protected abstract int getFieldTextColour();

    protected abstract int getFieldBackgroundColour();

    protected abstract Typeface getFieldFont();

    /**
     * Receives each parameter name mapped to the text typed for it.
     */
    protected abstract void onSubmit(HashMap<String, String> params);

    /**
     * Called once in onCreate, before any field exists; it may return null.
     */
    protected abstract BoltConfig.PugpigAuthConfig getAuthConfig();

    /**
     * Runs on the UI thread after the auth message view has been updated.
     */
    protected abstract void onAuthChanged();
}
