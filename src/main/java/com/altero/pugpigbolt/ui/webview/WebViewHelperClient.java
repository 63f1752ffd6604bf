package com.altero.pugpigbolt.ui.webview;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.UriUtils;

/**
 * Web view client of the app's web views: reports main-page load failures, network or HTTP,
 * through onWebViewReceivedError, and opens links that belong elsewhere through launchUrl.
 */
public class WebViewHelperClient extends WebViewClient {

    public WebViewHelperClient() {
    }

    /**
     * Opens url outside this web view when it is an app link (a screen of the app), a page for
     * another app or a non-web scheme. Returns true when it was opened elsewhere, so the web view
     * does not load it; false leaves the page to the web view.
     */
    public static boolean launchUrl(Activity activity, WebView view, String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase() : "";
        // javascript:, about: and data: URLs are never sent elsewhere; the web view runs or shows
        // them itself.
        if (scheme.equals("javascript") || scheme.equals("about") || scheme.equals("data")) return false;

        // A jump within the page that is shown stays in the web view.
        String current = view != null ? view.getUrl() : null;
        // Compared without fragments, so going from "page#a" to "page#b" on the page that is shown
        // stays in the web view.
        if (current != null && stripFragment(current).equals(stripFragment(url))) return false;

        // Prefers the activity, then the web view's context, then the app context. UriUtils adds a
        // new-task flag when the context is not an Activity.
        Context context = activity != null ? activity : (view != null ? view.getContext() : App.getContext());
        if (scheme.equals("http") || scheme.equals("https")) {
            // Pages of other sites (e.g. an account site in settings) keep their own links; app
            // domains and the local proxy are routed to the app's screens.
            String host = uri.getHost();
            boolean appDomain = App.getConfig().shouldOpenInternally(host) || url.startsWith(App.getNoxyBaseUrl());
            // A link to the same host as the current page, when that host is not an app domain, is
            // loaded by the web view itself.
            if (!appDomain && current != null && host != null && host.equalsIgnoreCase(Uri.parse(current).getHost())) return false;
            // The result of handleDeepLink decides whether the web view still loads the link.
            return App.handleDeepLink(context, uri, false);
        }
        // Any other scheme, such as mailto: or tel:, is forced to another app and counts as
        // handled even when no app opens it.
        UriUtils.launchUri(context, uri, true);
        return true;
    }

    /**
     * Cuts at the first '#'; "a#b" gives "a", and a URL without '#' comes back unchanged.
     */
    private static String stripFragment(String url) {
        int hash = url.indexOf('#');
        return hash < 0 ? url : url.substring(0, hash);
    }

    /**
     * A load failure: errorCode is an ERROR_* constant for network errors and the HTTP status for
     * HTTP errors; failingUrl is the URL that failed.
     */
    public void onWebViewReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Failures of sub-resources such as images or scripts are not reported; only the page
        // itself counts.
        if (request.isForMainFrame()) {
            onWebViewReceivedError(view, error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString());
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        if (request.isForMainFrame()) {
            onWebViewReceivedError(view, errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), request.getUrl().toString());
        }
    }
}
