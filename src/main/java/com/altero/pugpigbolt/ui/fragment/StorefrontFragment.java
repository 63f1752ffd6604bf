/*
 * Hosts a storefront web page and exposes a JavaScript bridge that gives the page its
 * configuration and a list of timelines. create packs a tab name, a filter map, a filter name and
 * JSON params into the fragment arguments. onCreate unpacks them and registers a receiver that
 * forwards edition download progress into the page. onCreateView builds and loads the web view and
 * subscribes to auth changes under the key hashCode(); onDestroy removes that subscription, the
 * receiver and the web view. onResume reports an analytics screen path built from the tab and
 * filter names.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.altero.pugpig.util.URLUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.JSONUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StorefrontFragment extends Fragment {
    private static final String TAB_NAME = "TAB_NAME";
    private static final String FILTER = "FILTER";
    private static final String FILTER_NAME = "FILTER_NAME";
    private static final String PARAMS = "PARAMS";

    private String tabName;
    /**
     * Filter restored from the arguments. It is sent to the page as the "filter" object in
     * timelinesInfo.
     */
    private final Map<String, String> filterMap = new HashMap<>();
    private String filterName;
    private JSONObject params;
    private AppBroadcastReceiver localBroadcastReceiver;

    protected WebView webView = null;

    /**
     * filter and params must be non-null. The filter is stored as a nested string Bundle and
     * params as JSON text, because Bundle has no entry type for JSONObject.
     */
    public static StorefrontFragment create(
            String tabName,
            String filterName,
            Map<String, String> filter,
            JSONObject params
    ) {
        StorefrontFragment fragment = new StorefrontFragment();
        Bundle args = new Bundle();
        args.putString(TAB_NAME, tabName);

        Bundle filterMap = new Bundle();
        for (String key : filter.keySet()) {
            filterMap.putString(key, filter.get(key));
        }

        args.putBundle(FILTER, filterMap);
        args.putString(FILTER_NAME, filterName);
        args.putString(PARAMS, params.toString());

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            tabName = arguments.getString(TAB_NAME);

            Bundle filterMap = arguments.getBundle(FILTER);
            if (filterMap != null) {
                for (String key : filterMap.keySet()) {
                    this.filterMap.put(key, filterMap.getString(key));
                }
            }

            filterName = arguments.getString(FILTER_NAME);
            params = JSONUtils.parse(arguments.getString(PARAMS));

            // The receiver is registered only when arguments exist, and events that arrive before
            // the web view exists are ignored. For example, downloading false with progress 1.0 is
            // sent to the page as state "idle".
            localBroadcastReceiver = AppBroadcastReceiver.register(App.getContext(), AppBroadcastReceiver.Action.EditionUpdate, options -> {
                if (webView != null) {
                    boolean downloading = options.getBoolean("downloading");
                    double progress = options.getDouble("progress");
                    String editionId = options.getString("editionId");

                    JSONObject protocolData = new JSONObject();
                    JSONUtils.put(protocolData, "editionId", editionId);
                    JSONUtils.put(protocolData, "progress", progress);
                    JSONUtils.put(protocolData, "state", !downloading ? "idle" : "downloading");

                    webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("timeline", protocolData.toString()), null);
                }
            });
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        if (localBroadcastReceiver != null) {
            localBroadcastReceiver.unregister();
        }
        if (webView != null) {
            // The web view is detached from its parent before it is destroyed.
            ViewParent parent = webView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.destroy();
        }
        // Uses the same hashCode() key that onCreateView registered under, so only this fragment's
        // listener is removed.
        App.getAuth().removeOnAuthChanged(hashCode());
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_storefront, container, false);
        // The web view of an earlier view of this fragment is released before it is replaced.
        if (webView != null) webView.destroy();
        webView = rootView.findViewById(R.id.storefront_webview);
        WebViewHelper.configureWebView(getActivity(), webView, "Storefront", false);
        // The page reaches the StorefrontBridge methods under the name pugpigBridgeService.
        webView.addJavascriptInterface(new StorefrontBridge(), "pugpigBridgeService");
        webView.setWebViewClient(new WebViewHelperClient() {
            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                // Font size is injected both when the page first becomes visible and when loading
                // finishes.
                WebViewHelper.injectFontSize(view, url);
            }

            @Override
            public void onPageCommitVisible(final WebView view, final String url) {
                super.onPageCommitVisible(view, url);
                WebViewHelper.injectFontSize(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // launchUrl decides the navigation, and its return value tells the WebView whether
                // to cancel the load.
                return WebViewHelperClient.launchUrl(getActivity(), view, request.getUrl().toString());
            }
        });
        webView.loadUrl(App.getURLRewriter().noxyURL(App.getBoltStorefrontHtmlUrl()));
        // On each auth change, both the authorisation status and the issue authorisation status
        // are pushed into the page. Each onCreateView registers again under the same key.
        App.getAuth().addOnAuthChanged(hashCode(), user -> {
            webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor(PugpigBridgeService.SCRIPT_AUTHORISATION_STATUS), null);
            webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor(PugpigBridgeService.SCRIPT_ISSUE_AUTHORISATION_STATUS), null);
        });

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // For example, tab "news" and filter "latest" give "/t/news/latest", and with both names
        // empty the path is just "/t".
        String screenName = "/t";
        if (!TextUtils.isEmpty(tabName)) {
            screenName += String.format(Locale.US,"/%s", tabName);
        }

        if (!TextUtils.isEmpty(filterName)) {
            screenName += String.format(Locale.US,"/%s", filterName);
        }

        App.getAnalytics().setScreen(getActivity(), screenName, null, null);

        if (webView != null) {
            webView.onResume();
        }
    }

    public void scrollToTop() {
        // Requires onCreateView to have run, since webView is null before then.
        webView.scrollTo(0, 0);
    }

    public int getScrollYPosition() {
        // Returns -1 until a web view exists.
        int result = -1;
        if (webView != null) {
            result = webView.getScrollY();
        }
        return result;
    }

    protected class StorefrontBridge extends PugpigBridgeService {
        @JavascriptInterface
        public String timelinesInfo() {
            // Works on a clone so that edits made for each call never change the stored params.
            JSONObject info = JSONUtils.clone(params);

            // values that shouldn't be overridden
            JSONUtils.put(info, "baseurl", App.getURLRewriter().noxyURL(App.getConfig().timeLinesURL.toExternalForm()));

            // Relative stylesheet paths are resolved against the config base URL and then passed
            // through noxyURL. Empty entries are dropped.
            JSONArray inputStylesheets = info.optJSONArray("css");
            if (inputStylesheets != null) {
                JSONArray outputStylesheets = new JSONArray();
                for (int i = 0; i < inputStylesheets.length(); i++) {
                    String stylesheetPath = inputStylesheets.optString(i);
                    if (!TextUtils.isEmpty(stylesheetPath)) {
                        URL stylesheetURL = URLUtils.URLWithString(stylesheetPath, App.getConfig().configBaseUrl);
                        outputStylesheets.put(App.getURLRewriter().noxyURL(stylesheetURL.toExternalForm()));
                    }
                }

                JSONUtils.put(info, "css", outputStylesheets);
            }

            JSONObject filterObject = new JSONObject();
            for (String key: filterMap.keySet()) {
                String value = filterMap.get(key);
                JSONUtils.put(filterObject, key, value);
            }

            JSONUtils.put(info, "filter", filterObject);

            return info.toString();
        }

        @JavascriptInterface
        public String timelines(String filterString) {
            // The page's filter JSON becomes a string map, with each value read through optString.
            // On a successful catalog state, the raw entries of authorised feeds that match the
            // filter are returned as a JSON array; on failure the result is "[]".
            JSONObject filter = JSONUtils.parse(filterString);
            Map<String, String> filterMap = new HashMap<>();
            Iterator<String> keys = filter.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                filterMap.put(key, filter.optString(key, ""));
            }

            return App.getCatalogFeed()
                    .getSynchronousState()
                    .filteredByAuthorisedFeeds()
                    .fold(
                            successList -> {
                                JSONArray timelines = new JSONArray();
                                for (FeedReference feedReference: successList) {
                                    if (feedReference.matchesFilter(filterMap)) {
                                        timelines.put(feedReference.rawEntry);
                                    }
                                }
                                return timelines.toString();
                            },
                            failureList -> "[]"
                    );
        }
    }
}
