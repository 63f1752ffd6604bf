/*
 * Opens a web page that registers the user's store subscription. The caller passes an endpoint and
 * an account token as intent extras, init copies them into fields, and viewDidLoad posts a form
 * body to that endpoint in a WebView, built from the token and the Base64 store receipts.
 * offerReceiptRegistrationIfPossible is the entry point: it asks the user in a dialog and, on
 * consent, starts this screen through launch, which reads the endpoint and token from the Pugpig
 * authorisation provider.
 */
package com.altero.pugpig.net.auth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.net.Auth;

public class RegisterReceiptViewController extends AppCompatViewController {
	/*
		Takes an endpoint and a token to register in a webview.
	 */

	private static final String EXTRA_ENDPOINT = "com.altero.pugpig.net.auth.RegisterReceiptViewController.EXTRA_ENDPOINT";
	/**
	 * Both extra keys carry the full class name as a prefix, so they do not clash with other
	 * extras in the same intent.
	 */
	private static final String EXTRA_TOKEN= "com.altero.pugpig.net.auth.RegisterReceiptViewController.EXTRA_TOKEN";

	/**
	 * Copied from the intent in init; left null when the extra is absent, and then viewDidLoad
	 * posts nothing.
	 */
	private String endpoint;
	private String token;

	public RegisterReceiptViewController() {
		super(R.layout.register_receipt);
	}

	/**
	 * Toolbar delegate: it handles only the "back" action by finishing the screen, and returns
	 * false for any other action to report it as unhandled.
	 */
	private boolean handleToolbarAction(String action) {
		if ("back".equals(action)) {
			finish();
			return true;
		}
		return false;
	}

	public static Intent getStartIntent(Context context, String endpoint, String token) {
		Intent intent = new Intent(context, RegisterReceiptViewController.class);
		intent.putExtra(EXTRA_ENDPOINT, endpoint);
		intent.putExtra(EXTRA_TOKEN, token);
		return intent;
	}

	/**
	 * The endpoint and activeToken are read when launch runs, so the token sent is the one active
	 * when the user confirms.
	 */
	public static void launch(Context context, PugpigAuthorisation provider) {
		context.startActivity(RegisterReceiptViewController.getStartIntent(context, provider.registerReceiptEndpoint, provider.activeToken()));
	}

	public static void offerReceiptRegistrationIfPossible() {
		/*
			Determine if the login system has a receiptRegistrationProvider;
			if it does and the user is not logged in, offer the opportunity to register their receipt.
		 */
		Auth auth = App.getAuth();
		if (!auth.isAuthorisedByThirdParty()) {
			// provider is null unless canLinkSubscription holds, and then no dialog is shown.
			final PugpigAuthorisation provider = auth.canLinkSubscription() ? auth.getPugpigAuthorisation() : null;
			if (provider != null) {
				String title = StringUtils.getLocalizedString("pugpig_title_receiptregistration", "Sign in or register and link your subscription to extend your access to all of our platforms");
				String message = StringUtils.getLocalizedString("pugpig_copy_receiptregistration", null);
				String yes = StringUtils.getLocalizedString("pugpig_button_receiptregistration_register", "Link subscription");
				String no = StringUtils.getLocalizedString("pugpig_button_receiptregistration_cancel", "No, thanks");

				// The title goes in a custom TextView styled as a Material dialog title, padded
				// 20dp left and right and 10dp top and bottom.
				int padding = (int) PPTheme.dpToPixels(20);
				int topBottomPadding = (int) PPTheme.dpToPixels(10);
				final TextView tv = new TextView(App.foregroundActivity());
				TextViewCompat.setTextAppearance(tv, android.R.style.TextAppearance_Material_DialogWindowTitle);
				tv.setPadding(padding, topBottomPadding, padding, topBottomPadding);
				tv.setText(title);

				// The dialog cannot be cancelled by back or by touching outside, so only its
				// buttons close it. The negative button has no listener and just dismisses. The
				// positive button starts this screen on whichever activity is in the foreground
				// when it is tapped.
				new AlertDialog.Builder(App.foregroundActivity())
						.setCancelable(false)
						.setCustomTitle(tv)
						.setMessage(message)
						.setPositiveButton(yes, (dialog, which) -> RegisterReceiptViewController.launch(App.foregroundActivity(), provider))
						.setNegativeButton(no, null)
						.show();
			}
		}
	}

	@Override
	public void init() {
		super.init();
		// If the intent or its extras bundle is missing, both fields stay null.
		Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
		if (null != extras) {
			endpoint = extras.getString(EXTRA_ENDPOINT);
			token = extras.getString(EXTRA_TOKEN);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.getAnalytics().setScreen(this, "/Register", null, null);
	}

	@Override
	public void viewDidLoad() {
		super.viewDidLoad();
		PPTheme theme = PPTheme.currentTheme();

		View root = findViewById(android.R.id.content);
		// The same colour fills the background and is passed to the message styling below.
		int color = theme.colorForKey("ReceiptRegistration.BackgroundColor");
		root.setBackgroundColor(color);
		PPToolbar toolbar = root.findViewById(R.id.toolbar);
		toolbar.setDelegate(this::handleToolbarAction);

		WebView webView = root.findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Fixing text zoom at 100 percent keeps the system font size from rescaling the
		// registration page.
		webSettings.setTextZoom(100);
		// A plain WebViewClient keeps followed links inside this WebView rather than handing them
		// to a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				App.getLog().d("%s Web console %s - %s (line %d) - %s", "ReceiptRegistration", consoleMessage.messageLevel().name(), consoleMessage.sourceId(), consoleMessage.lineNumber(), consoleMessage.message());
				// Returning false lets the WebView's default console handling run as well as this
				// log line.
				return false;
			}
		});

		TextView message = root.findViewById(R.id.message);
		theme.styleTextViewWithName(message, "ReceiptRegistration", 12, color);

		// When offline, the message takes the WebView's place; when online, only the WebView
		// shows.
		if (!App.getDevice().isConnected()) {
			message.setText(StringUtils.getLocalizedString("pugpig_label_receiptregistration_offline", "You must be online to register your subscription."));
			webView.setVisibility(View.GONE);
		} else {
			message.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(endpoint)) {
			App.getLog().d("Receipt Registration to %s ", endpoint);
			// The body is form-encoded. With both values it reads token=<encoded
			// token>&receipt=<encoded receipts>; with one value, just that pair; with neither, an
			// empty body is still posted.
			StringBuilder postBuilder = new StringBuilder();
			if (!TextUtils.isEmpty(token)) {
				postBuilder.append("token=").append(DeprecatedUtils.urlEncode(token));
				App.getLog().d("Receipt Registration token present");
			}
			String receiptData = encodedReceiptData();
			if (!TextUtils.isEmpty(receiptData)) {
				// The ampersand is added only after a token pair, so a body with only receipts has
				// no leading separator.
				if (postBuilder.length() > 0) {
					postBuilder.append('&');
				}
				postBuilder.append("receipt=").append(DeprecatedUtils.urlEncode(receiptData));
				App.getLog().d("Receipt Registration receipts present");
			}

			// postUrl sends these bytes as the body of a POST request to endpoint.
			webView.postUrl(endpoint, postBuilder.toString().getBytes());
		}
	}

	/** The store receipts, Base64-encoded as the store authorisation posts them; null without any. */
	private static String encodedReceiptData() {
		String receipts = App.getAuth().activeStoreReceipt();
		// NO_WRAP keeps the Base64 text on one line, so the encoded form value holds no line
		// breaks.
		return receipts == null ? null : Base64.encodeToString(StringUtils.stringDataUsingEncoding(receipts, "UTF-8"), Base64.NO_WRAP);
	}
}
