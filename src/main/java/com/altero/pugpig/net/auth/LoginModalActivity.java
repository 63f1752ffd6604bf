/*
 * Shows a login screen as a modal: the layout holds a dismiss icon, tinted from the theme, and a
 * container that init fills with a fragment picked by the login index in the starting intent. The
 * dismiss icon and the back key both finish the activity.
 */
package com.altero.pugpig.net.auth;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.products.settings.fragments.FragmentHelper;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpigbolt.R;

public class LoginModalActivity extends AppCompatViewController {
	public static final String AUTH_LOGIN_INDEX = "AUTH_LOGIN_INDEX";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_login_modal);
		ImageView dismiss = findViewById(R.id.dismiss_modal);
		// Tints the dismiss icon with the theme's Settings.IconColor, with Color.BLACK passed as
		// the fallback.
		PPTheme.setIconForegroundColor(dismiss, PPTheme.currentTheme().colorForKey("Settings.IconColor", Color.BLACK));
		dismiss.setOnClickListener(this::onDismissClicked);
	}

	private void onDismissClicked(View view) {
		finish();
	}

	@Override
	public void init() {
		super.init();

		// The AUTH_LOGIN_INDEX extra takes the place of %d in the fragment key; an intent without
		// that extra gets index 0.
		Fragment fragment = FragmentHelper.createFragment(StringUtils.machineFormat("account_existing_subscribers:%d", getIntent().getIntExtra(AUTH_LOGIN_INDEX, 0)));

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// replace drops any fragment the container held before, so only the chosen login fragment
		// is shown.
		transaction.replace(R.id.modal_login_fragment, fragment);
		transaction.commit();
	}

	@Override
	public void onBackPressed() {
		// Finishing after the default handling makes back close the modal.
		super.onBackPressed();
		finish();
	}
}
