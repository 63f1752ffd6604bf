/*
 * Shows the analytics consent prompt and applies the reader's answer to App's analytics
 * dispatcher. Every way of closing passes through finish, which stores the flag that hasShown
 * reads, so a prompt dismissed with Back also counts as shown.
 */
package com.altero.pugpigbolt.ui;

import android.os.Bundle;

import androidx.databinding.DataBindingUtil;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityAnalyticsConsentBinding;
import com.altero.pugpigbolt.util.StringUtils;

/**
 * Asks whether analytics may track the reader. With REQUIRE_RESPONSE (the launch gate) Back does
 * not close it: only an answer does. Once it has closed, hasShown() is true.
 */
public class AnalyticsConsentActivity extends BaseActivity {

    public static final String REQUIRE_RESPONSE = "REQUIRE_RESPONSE";
    private static final String SHOWN_KEY = "com.altero.pugpigbolt.ui.AnalyticsConsentActivity.shown";

    private boolean requireResponse;

    /**
     * False until the activity has finished once; the flag lives in the app preferences, so it
     * persists across launches.
     */
    public static boolean hasShown() {
        return App.getSharedPreferences().getBoolean(SHOWN_KEY, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the extra is absent, Back may dismiss the prompt without an answer.
        requireResponse = getIntent().getBooleanExtra(REQUIRE_RESPONSE, false);

        ActivityAnalyticsConsentBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_analytics_consent);
        binding.setTheme(App.getTheme());
        binding.getRoot().setBackgroundColor(App.getTheme().getTimeline_backgroundColour());
        binding.consentTitle.setText(StringUtils.getLocalisableString(R.string.analytics_consent_title));
        binding.consentMessage.setText(StringUtils.getLocalisableString(R.string.analytics_consent_message));
        binding.consentAccept.setText(StringUtils.getLocalisableString(R.string.analytics_consent_accept));
        binding.consentDecline.setText(StringUtils.getLocalisableString(R.string.analytics_consent_decline));
        binding.consentAccept.setOnClickListener(v -> answer(true));
        binding.consentDecline.setOnClickListener(v -> answer(false));
    }

    @Override
    public void onResume() {
        super.onResume();
        App.getAnalytics().setScreen(this, "/AnalyticsConsent", null, null);
    }

    void answer(boolean enabled) {
        // Tracked while tracking is still on, so a refusal is recorded before it takes effect.
        if (enabled) App.getAnalytics().setEnabled(true);
        // Enabling before this call means an acceptance is tracked even when tracking was off.
        App.getAnalytics().trackAnalyticsTrackingToggled(enabled);
        if (!enabled) App.getAnalytics().setEnabled(false);
        // Only an answer sets RESULT_OK; leaving with Back returns the default RESULT_CANCELED.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // With REQUIRE_RESPONSE set, Back is swallowed, so the two buttons are the only way out.
        if (!requireResponse) super.onBackPressed();
    }

    @Override
    public void finish() {
        // Written here rather than in answer, so every close, including Back and finish calls from
        // elsewhere, marks the prompt as shown.
        App.getSharedPreferences().edit().putBoolean(SHOWN_KEY, true).apply();
        super.finish();
    }
}
