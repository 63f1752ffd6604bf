/*
 * Configures the shared auth form of AuthActivity for voucher redemption: sign-in theme colours
 * and fonts, voucher texts, and the voucher auth config returned from getAuthConfig. A code passed
 * in PARAM_CODE goes into the field named by the config's first parameter. onSubmit reads that
 * same parameter back, so the analytics events carry the code the reader actually submitted. The
 * request's result is moved onto the UI thread before it either finishes the screen or records a
 * failure.
 */
package com.altero.pugpigbolt.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.HashMap;

/**
 * Voucher redemption: the voucher account's form, prefilled with the code a /c/voucher/<code>
 * link carries, submitted through Auth.submitVoucherCodeRequest. A redeemed voucher closes it.
 */
public class RedeemVoucherActivity extends AuthActivity {

    public static final String PARAM_CODE = "RedeemVoucherActivity.PARAM_CODE";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding.getRoot().setBackgroundColor(theme.getSign_in_background_colour());
        binding.authTitle.setText(StringUtils.getLocalisableString(R.string.voucher_title));
        binding.authTitle.setTextColor(theme.getSign_in_prompt_label_text_colour());
        binding.authSubtitle.setVisibility(View.GONE);
        binding.authMessage.setTextColor(theme.getSign_in_server_message_label_text_colour());
        binding.authSubmit.setText(StringUtils.getLocalisableString(R.string.voucher_redeem));
        binding.authCancel.setText(StringUtils.getLocalisableString(R.string.sign_in_cancel));

        String code = getIntent().getStringExtra(PARAM_CODE);
        BoltConfig.PugpigAuthConfig config = getAuthConfig();
        // Prefill happens only when there is a code and a config with at least one parameter,
        // since nameForParameter(0) needs a first parameter; a null field from fieldFor is
        // skipped.
        if (code != null && config != null && config.numberOfParameters() > 0) {
            EditText field = fieldFor(config.nameForParameter(0));
            if (field != null) field.setText(code);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        analytics.setScreen(this, "/Account/Voucher", null, null);
    }

    @Override
    protected void onDestroy() {
        // Removes the auth-change listener keyed by this activity's hashCode before the base
        // teardown runs.
        auth.removeOnAuthChanged(hashCode());
        super.onDestroy();
    }

    @Override
    protected String getThemeName() {
        return "sign_in";
    }

    @Override
    protected int getFieldTextColour() { return theme.getSign_in_field_text_colour(); }

    @Override
    protected int getFieldBackgroundColour() { return theme.getSign_in_field_background_colour(); }

    @Override
    protected Typeface getFieldFont() { return theme.getSign_in_field_font(); }

    @Override
    protected void onSubmit(HashMap<String, String> params) {
        BoltConfig.PugpigAuthConfig config = getAuthConfig();
        // Taken before the request starts, so both analytics calls get the submitted code; when
        // the config has no parameters the tracked code is null.
        final String code = config != null && config.numberOfParameters() > 0 ? params.get(config.nameForParameter(0)) : null;
        // runOnUiThread puts the result on the main thread before finish() or tracking touch the
        // activity.
        auth.submitVoucherCodeRequest(params, success -> runOnUiThread(() -> {
            if (success) {
                analytics.trackVoucherRedemptionSuccess(code);
                finish();
            } else {
                analytics.trackVoucherRedemptionFail(code);
            }
        }));
    }

    @Override
    protected BoltConfig.PugpigAuthConfig getAuthConfig() {
        return auth.getPugpigVoucherAuthConfig();
    }

    @Override
    protected void onAuthChanged() {
    }
}
