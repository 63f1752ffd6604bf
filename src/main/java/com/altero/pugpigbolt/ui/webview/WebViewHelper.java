package com.altero.pugpigbolt.ui.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;

import java.util.Locale;
import java.util.Map;

/**
 * Set-up shared by the app's web views and the rules for what their pages may get.
 */
public final class WebViewHelper {
    private static final String BRIDGE_NAME = "pugpigBridgeService";
    /**
     * Built once on first use. Access is guarded by synchronized getUserAgent.
     */
    private static String userAgent;

    private WebViewHelper() {
    }

    /**
     * Enables scripts and storage, the app's user agent, full-screen video and dark mode. Sets no
     * WebViewClient: callers set their own, before or after. With addBridge, the page gets the
     * plain JavaScript bridge.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public static void configureWebView(Activity activity, WebView webView, String name, boolean addBridge) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Media in these pages may play without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setUserAgentString(getUserAgent());
        webView.setWebChromeClient(new WebViewHelperWebChromeClient(activity, webView));

        BoltConfig config = App.getConfig();
        // Only when the config offers dark mode. Otherwise the web view's default darkening
        // settings are left alone.
        if (config != null && config.darkModeIsAvailable()) {
            // Without an activity, the web view's own context decides night mode.
            Context context = activity != null ? activity : webView.getContext();
            boolean night = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            // From API 33, algorithmic darkening replaces setForceDark.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                settings.setAlgorithmicDarkeningAllowed(night);
            } else {
                settings.setForceDark(night ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
            }
        }

        if (addBridge) {
            // An added interface stays for every page this view loads later, so callers choose
            // addBridge from the first url.
            webView.addJavascriptInterface(new PugpigBridgeService(), BRIDGE_NAME);
        }
        App.getLog().d("Web view %s configured (bridge %s)", name, addBridge);
    }

    /** Whether a page at url may get the JavaScript bridge: the local proxy and the app's own domains. */
    public static boolean isBridgeSafeUrl(String url) {
        if (TextUtils.isEmpty(url)) return false;
        String noxyBase = App.getNoxyBaseUrl();
        // Proxy pages match by a case-insensitive prefix on the whole url, with any scheme.
        if (!TextUtils.isEmpty(noxyBase) && url.toLowerCase(Locale.US).startsWith(noxyBase.toLowerCase(Locale.US))) return true;

        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // Apart from proxy pages, only https urls with a host qualify.
        if (host == null || !"https".equalsIgnoreCase(uri.getScheme())) return false;
        BoltConfig config = App.getConfig();
        // The host is checked bare and, when the url names a port, also as "host:port", for
        // example "example.com:8443".
        return config.shouldOpenInternally(host) || config.secureDomains.contains(host)
                || (uri.getPort() != -1 && config.shouldOpenInternally(host + ":" + uri.getPort()));
    }

    /** url with the query parameters that the config adds for its host. */
    public static String injectConfigQueryParamsForUrl(String url) {
        Map<String, String> params = App.getConfig().getInjectedQueryParamsForUrl(url);
        // With no parameters for this url, the string is returned unchanged.
        if (params.isEmpty()) return url;
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Parameters are appended, so a name already in the query appears twice.
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }

    /** Scales the text of the app's own pages by the reader's chosen font size. */
    public static void injectFontSize(WebView webView, String url) {
        if (webView == null || !isBridgeSafeUrl(url)) return;
        // The font size is a factor. 1.15 becomes 115, which is injected as "115%".
        int percent = (int) Math.round(App.activeFontSize() * 100);
        webView.evaluateJavascript(String.format(Locale.US,
                "(function(){var s=document.documentElement.style;s.webkitTextSizeAdjust=s.textSizeAdjust='%d%%';})()", percent), null);
    }

    /** The user agent of the app's web views and requests: the system web view's, naming the app. */
    public static synchronized String getUserAgent() {
        if (userAgent == null) {
            Context context = App.getContext();
            String base;
            try {
                // This can throw at run time when no WebView provider is usable. The JVM http
                // agent then stands in.
                base = WebSettings.getDefaultUserAgent(context);
            } catch (RuntimeException e) {
                base = System.getProperty("http.agent", "");
            }
            // The result is the base agent, then " app_id/app_version_name".
            userAgent = base + " " + context.getString(R.string.app_id) + "/" + context.getString(R.string.app_version_name);
        }
        return userAgent;
    }

    public static String getWebVersion(Context context) {
        // WebView.getCurrentWebViewPackage exists only from API 26.
        PackageInfo webView = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WebView.getCurrentWebViewPackage() : null;
        return webView != null ? "WebView " + webView.packageName + " " + webView.versionName : "WebView version unknown";
    }

    /** Whether web pages can be darkened by the system (WebSettings dark mode, API 29). */
    public static boolean darkModeIsFeasible() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
