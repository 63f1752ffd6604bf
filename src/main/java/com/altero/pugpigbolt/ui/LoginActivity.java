/*
 * Sign-in screen built on AuthActivity, which supplies binding, theme, auth and analytics and
 * collects form fields. onCreate styles each view from the sign_in theme values. Submitted fields
 * go to auth.login, and the screen finishes only when auth reports it is authorised. If login is
 * required when the screen is created, Cancel is hidden and both Back and Up are blocked. Holding
 * the optional logo for five seconds shows version info.
 */
package com.altero.pugpigbolt.ui;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.HashMap;

public class LoginActivity extends AuthActivity {

    /**
     * Every logo down, up or cancel event increments this, so a delayed check still matches only
     * if no later event arrived during the hold.
     */
    private int authLogoTouchCount;
    /**
     * Read once at creation; Cancel visibility and the Back/Up blocking depend on this snapshot.
     */
    private boolean forceLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        forceLogin = App.getAuth().requiresLogin();

        // theme top/activity bar
        ThemeUtils.themeStatusBar(getWindow(), theme.getSign_in_background_colour());
        binding.getRoot().setBackgroundColor(theme.getSign_in_background_colour());

        // theme main body layout
        binding.authTitle.setText(StringUtils.getLocalisableString(R.string.sign_in_title));
        binding.authTitle.setTextColor(theme.getSign_in_prompt_label_text_colour());
        binding.authTitle.setTypeface(theme.getSign_in_prompt_label_font());

        binding.authSubtitle.setVisibility(View.GONE);

        binding.authMessage.setTextColor(theme.getSign_in_server_message_label_text_colour());
        binding.authMessage.setTypeface(theme.getSign_in_server_message_label_font());

        // theme button controls
        binding.authSubmit.setText(StringUtils.getLocalisableString(R.string.sign_in_sign_in));
        binding.authSubmit.setTextColor(theme.getSign_in_sign_in_button_text_colour());
        binding.authSubmit.setBackgroundTintList(ColorStateList.valueOf(theme.getSign_in_sign_in_button_background_colour()));
        binding.authSubmit.setTypeface(theme.getSign_in_sign_in_button_font());

        binding.authForgotten.setText(StringUtils.getLocalisableString(R.string.sign_in_forgotten_password_link));
        binding.authForgotten.setTextColor(theme.getSign_in_forgotten_password_button_text_colour());
        binding.authForgotten.setTypeface(theme.getSign_in_forgotten_password_button_font());

        binding.authHelpheading.setText(StringUtils.getLocalisableString(R.string.sign_in_help_heading));
        binding.authHelpheading.setTextColor(theme.getSign_in_need_help_heading_text_colour());
        binding.authHelpheading.setTypeface(theme.getSign_in_need_help_heading_font());

        binding.authNeedhelp.setText(StringUtils.getLocalisableString(R.string.sign_in_help_link));
        binding.authNeedhelp.setTextColor(theme.getSign_in_need_help_button_text_colour());

        binding.authCancel.setText(StringUtils.getLocalisableString(R.string.sign_in_cancel));
        binding.authCancel.setTextColor(theme.getSign_in_cancel_button_text_colour());
        binding.authCancel.setBackgroundTintList(ColorStateList.valueOf(theme.getSign_in_cancel_button_background_colour()));
        // A forced login offers no way out, so Cancel is hidden.
        binding.authCancel.setVisibility(forceLogin ? View.GONE : View.VISIBLE);
        binding.authCancel.setTypeface(theme.getSign_in_cancel_button_font());

        // Optional logo
        Drawable logo = theme.getSign_in_logo();
        if(logo != null) {
            binding.authLogo.setImageDrawable(logo);

            binding.authLogo.setOnTouchListener((view, event) -> {
                int action = event.getAction();
                if(action == MotionEvent.ACTION_DOWN) {
                    // Track consecutive touches
                    final int currentTouchCount = ++authLogoTouchCount;

                    // After 5 seconds of holding show version info
                    binding.authLogo.getHandler().postDelayed(() -> {
                        if(authLogoTouchCount == currentTouchCount) {
                            // Shows the version info from this activity.
                            SettingsFragment.showVersionInfo(this);
                        }
                    }, 5000);
                }
                else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    // Break pending show IF any
                    ++authLogoTouchCount;
                }

                // Consume
                return true;
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Analytics screen path for the sign-in page.
        analytics.setScreen(this, "/Account/SignIn", null, null);
    }

    @Override
    protected void onDestroy() {
        // Drops any auth-change listener registered under this activity's hashCode.
        auth.removeOnAuthChanged(hashCode());
        super.onDestroy();
    }

    @Override
    protected String getThemeName() {
        // Name handed to the AuthActivity base for this screen's theme.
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
        // Fields from the base form go to auth.login; the outcome arrives later through
        // onAuthChanged.
        auth.login(params);
    }

    @Override
    protected BoltConfig.PugpigAuthConfig getAuthConfig() {
        return auth.getPugpigAuthConfig();
    }

    @Override
    protected void onAuthChanged() {
        // Only a successful sign-in closes the screen; any other auth change leaves it open.
        if (auth.isAuthorised()) {
            finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning false ignores the Up tap while login is forced.
        if(forceLogin) return false;

        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed when login is forced, so the user cannot leave without signing in.
        if(!forceLogin) super.onBackPressed();
    }
}
