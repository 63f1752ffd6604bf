/*
 * Shows one configured web tab in a WebView. create() stores the tab name and encoded query as
 * arguments, and onCreateView() reads them back. It then builds the page address with pageUrl(),
 * sets up the web view and loads the page. If the tab has no usable url, the layout is returned
 * with nothing loaded. The other lifecycle callbacks pass resume and pause to the web view and
 * destroy it with the view.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.altero.pugpig.util.URLUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentWebviewBinding;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;

import java.net.URL;
import java.util.Locale;

/**
 * A custom_webview tab: the page of the tab's "url" parameter (relative to the config), with the
 * query of the link that opened the tab and the config's injected parameters.
 */
public class WebViewFragment extends Fragment {
    /**
     * Argument keys for create(); onCreateView() reads the values back with the same keys.
     */
    static final String TAB_NAME = "TAB_NAME";
    static final String WEB_ENCODED_QUERY = "WEB_ENCODED_QUERY";

    /**
     * Set in onCreateView() and cleared in onDestroyView(); the null checks in onResume and
     * onPause rely on that.
     */
    private FragmentWebviewBinding binding;
    private String tabName;

    public static WebViewFragment create(String tabName, String encodedQuery) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(TAB_NAME, tabName);
        args.putString(WEB_ENCODED_QUERY, encodedQuery);
        fragment.setArguments(args);
        return fragment;
    }

    /** The page of a web tab, or null when the tab has no url. */
    static String pageUrl(String tabName, String encodedQuery) {
        BoltConfig.CustomTab tab = App.getConfig().tab(tabName);
        // A tab missing from the config, or one without a "url" parameter, gives "", so pageUrl
        // returns null.
        String path = tab != null ? tab.parameters.optString("url", "") : "";
        URL url = TextUtils.isEmpty(path) ? null : URLUtils.URLWithString(path, App.getConfig().configBaseUrl);
        if (url == null) return null;
        Uri.Builder page = Uri.parse(url.toExternalForm()).buildUpon();
        if (!TextUtils.isEmpty(encodedQuery)) page.encodedQuery(encodedQuery);
        return WebViewHelper.injectConfigQueryParamsForUrl(page.build().toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_webview, container, false);
        binding.setTheme(App.getTheme());
        Bundle args = getArguments();
        tabName = args != null ? args.getString(TAB_NAME) : null;
        String url = pageUrl(tabName, args != null ? args.getString(WEB_ENCODED_QUERY) : null);
        // The binding is still kept, so onResume, onPause and onDestroyView act on a web view that
        // never loaded anything.
        if (url == null) {
            App.getLog().w("Web tab %s has no url", tabName);
            return binding.getRoot();
        }

        // Whether the page gets the bridge is decided once, from the tab's first page; later pages
        // loaded in the same web view keep it.
        WebViewHelper.configureWebView(getActivity(), binding.webview, "webview_" + tabName, WebViewHelper.isBridgeSafeUrl(url));
        binding.webview.setWebViewClient(new WebViewHelperClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // injectFontSize checks each finished page itself, so only bridge-safe pages are
                // rescaled.
                WebViewHelper.injectFontSize(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The tab's first page always loads here; later links may open elsewhere.
                return view.getOriginalUrl() != null && request.isForMainFrame()
                        && launchUrl(getActivity(), view, request.getUrl().toString());
            }
        });
        binding.webview.loadBoltUrl(url);
        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen name is the tab name under "/t/", for example tab "news" gives "/t/news".
        App.getAnalytics().setScreen(getActivity(), String.format(Locale.US, "/t/%s", tabName), null, null);
        if (binding != null) binding.webview.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (binding != null) binding.webview.onPause();
    }

    @Override
    public void onDestroyView() {
        // The web view is taken out of its parent before destroy(), as WebView expects of a view
        // it is about to destroy.
        ViewParent parent = binding.webview.getParent();
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(binding.webview);
        binding.webview.destroy();
        binding = null;
        super.onDestroyView();
    }
}
