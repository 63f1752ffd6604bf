/*
 * Shows a settings page from the intent's data URI in a themed web view with a back arrow. Once
 * the view has an original URL, link taps go to launchUrl, and opened links are tracked and
 * logged. The analytics screen path is built from the SETTINGS_KEY and TAB_NAME extras, with
 * placeholders when they are missing. onDestroy detaches the web view from its parent and then
 * destroys it.
 */
package com.altero.pugpigbolt.ui;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.databinding.DataBindingUtil;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivitySettingsContentBinding;
import com.altero.pugpigbolt.ui.util.GooglePlayServicesUpdateBaseActivity;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.Locale;

public class SettingsContentActivity extends GooglePlayServicesUpdateBaseActivity {

    private ActivitySettingsContentBinding binding = null;
    /**
     * Falls back to "unknown" when the extra is missing or empty; it also names the web view setup
     * as "settings_" plus this key.
     */
    private String settingsKey;
    /**
     * May stay null; onResume substitutes "UNKNOWN".
     */
    private String tabName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_settings_content);
        binding.setTheme(App.getTheme());

        setSupportActionBar(binding.toolbar);
        ThemeUtils.themeStatusBar(getWindow(),App.getTheme().getSettings_toolbar_backgroundColour());

        // Title left empty; the up arrow is tinted with the settings toolbar tint colour.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        binding.toolbar.setNavigationIcon(App.getTheme().getTintedDrawable(binding.toolbar.getNavigationIcon(), App.getTheme().getSettings_toolbar_tintColour()));

        // With no URL the web view is never set up or loaded, so only the toolbar shows.
        Uri url = getIntent().getData();

        settingsKey = getIntent().getStringExtra("SETTINGS_KEY");
        tabName = getIntent().getStringExtra("TAB_NAME");
        if(TextUtils.isEmpty(settingsKey)) {
            settingsKey = "unknown";
        }

        if (url != null) {
            String urlString = url.toString();

            // The bridge flag is decided from the page URL itself.
            WebViewHelper.configureWebView(this, binding.webview, "settings_" + settingsKey, WebViewHelper.isBridgeSafeUrl(urlString));

            binding.webview.setWebViewClient(new WebViewHelperClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();

                    // Don't try and open the initial load
                    String originalUrl = view.getOriginalUrl();
                    // A navigation goes to launchUrl only once the view has an original URL; until
                    // then, returning false lets the web view load the page itself.
                    if(originalUrl != null) {
                        boolean opened = launchUrl(SettingsContentActivity.this, view, url);
                        if (opened) {
                            App.getAnalytics().trackExternalLinkOpened(url, "Settings", null, null);
                            App.getLog().i("Settings external open %s", url);
                        }

                        // True means the link was opened elsewhere, so the web view does not load
                        // it.
                        return opened;
                    }

                    return false;
                }
            });

            // Config query parameters are added to the URL before loading.
            binding.webview.loadBoltUrl(WebViewHelper.injectConfigQueryParamsForUrl(urlString));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detached from its parent before destroy so the view hierarchy no longer holds it.
        ViewParent parent = binding.webview.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(binding.webview);
        }
        binding.webview.destroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Empty values become "UNKNOWN"; for example, tab "news" and key "about" give
        // "/t/news/about". Locale.US keeps the formatting the same on every device locale.
        String tab = TextUtils.isEmpty(tabName) ? "UNKNOWN" : tabName;
        String key = TextUtils.isEmpty(settingsKey) ? "UNKNOWN" : settingsKey;
        App.getAnalytics().setScreen(
                this,
                String.format(Locale.US, "/t/%s/%s", tab, key),
            null,
            null
        );
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like Back, returning to the caller.
        onBackPressed();
        return true;
    }
}
