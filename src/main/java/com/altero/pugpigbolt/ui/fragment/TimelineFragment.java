/*
 * Abstract base for web-view timelines. Subclasses supply the feed, stories, type, title, URL
 * rewriter and extra info, and the page pulls these by calling the bridge exposed as
 * pugpigBridgeService. onCreateView loads the timeline HTML through the rewriter. When loading
 * finishes, both ready flags go true, the page is told its stories changed, and the web view fades
 * in. The flags are cleared whenever a view is created or destroyed, and isPageReady is also
 * cleared on reload. updateTimeline scripts the page only while isPageReady holds and a web view
 * exists. Only broadcast actions already present when onCreate runs are registered, once for the
 * fragment's life.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.URLRewriter;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.views.LoadingErrorViewHelper;
import com.altero.pugpigbolt.ui.webview.BoltWebView;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A timeline page: the bolt timeline HTML in a web view, which reads its stories and feed
 * information through the TimelineBridge. The page is revealed by showTimeline once ready;
 * stories it opens are shown in ContentActivity.
 */
public abstract class TimelineFragment extends Fragment {
    /**
     * Argument keys; the group also forms part of the analytics screen path.
     */
    static final String TIMELINE_GROUP = "TIMELINE_GROUP";
    static final String TIMELINE_STORY_ID = "TIMELINE_STORY_ID";
    static final String RETAIN_CAROUSEL_STATE = "RETAIN_CAROUSEL_STATE";
    /**
     * Name passed to the update script when the stories change.
     */
    static final String SCRIPT_STORIES = "stories";

    /** Broadcast handlers of the subclass; registered from onCreate to onDestroy. */
    final HashMap<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> broadcastReceiverActions = new HashMap<>();

    /**
     * Null outside the view's lifetime; the methods here check it before use.
     */
    BoltWebView webView;
    SwipeRefreshLayout swipeRefresh;
    /** The page has loaded and may be scripted; false while there is no view. */
    boolean isPageReady = false;
    /** The page is ready to be shown. */
    boolean isTimelineReady = false;
    String timelineGroup;

    private AppBroadcastReceiver broadcastReceiver;
    private LoadingErrorViewHelper errorViewHelper;

    abstract FeedReference getFeedReference();

    abstract String getFeedId();

    abstract String getTitle();

    protected abstract String getType();

    protected abstract URLRewriter getUrlRewriter();

    protected abstract JSONArray getStories();

    protected abstract Map<String, JSONObject> getTimelineInfo();

    /** Screen name of a timeline in a group, e.g. "/t/news/f1". */
    static String getAnalyticsScreenName(String group, String feedId) {
        return String.format(Locale.US, "/t/%s/%s", group, feedId);
    }

    protected String getAnalyticsScreenName() {
        return getAnalyticsScreenName(timelineGroup, getFeedId());
    }

    /**
     * A new bridge is created for each view.
     */
    protected TimelineBridge getTimelineBridge() {
        return new TimelineBridge();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read from the arguments, so the group is restored when the fragment is re-created.
        timelineGroup = getArguments() != null ? getArguments().getString(TIMELINE_GROUP) : null;
        super.onCreate(savedInstanceState);
        // Nothing is registered when the subclass has added no actions.
        if (!broadcastReceiverActions.isEmpty()) {
            broadcastReceiver = AppBroadcastReceiver.register(App.getContext(), broadcastReceiverActions);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timeline, container, false);
        swipeRefresh = view.findViewById(R.id.timeline_swipe_refresh);
        swipeRefresh.setEnabled(false);
        webView = view.findViewById(R.id.timeline_webview);
        // Reset because a fragment can get a new view after onDestroyView, and the old page's
        // readiness must not carry over.
        isPageReady = false;
        isTimelineReady = false;

        errorViewHelper = new LoadingErrorViewHelper(view.findViewById(R.id.timeline_error));
        errorViewHelper.title.setText(StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_title));
        errorViewHelper.retryButton.setText(StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_retry));
        errorViewHelper.retryButton.setOnClickListener(v -> onRetryButtonClicked());

        WebViewHelper.configureWebView(getActivity(), webView, getType(), false);
        webView.addJavascriptInterface(getTimelineBridge(), "pugpigBridgeService");
        webView.setWebViewClient(new WebViewHelperClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Ignores callbacks from a web view that is no longer this fragment's current one.
                if (view != webView) return;
                WebViewHelper.injectFontSize(view, url);
                // Both flags are set before the update so that updateTimeline treats the page as
                // ready.
                isPageReady = true;
                isTimelineReady = true;
                // A null reason marks an update caused by the load rather than by a refresh.
                updateTimeline(null);
                showTimeline();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only top-level navigations go to launchUrl; a true result keeps the web view
                // from loading the URL itself. Subframe loads always proceed.
                return request.isForMainFrame() && launchUrl(getActivity(), view, request.getUrl().toString());
            }
        });
        // Scroll offsets are passed to timelineDidScrollY, which does nothing in this base class.
        webView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> timelineDidScrollY(oldScrollY, scrollY));
        webView.loadBoltUrl(getUrlRewriter().noxyURL(App.getBoltTimelineHtmlUrl()));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        App.getAnalytics().setScreen(getActivity(), getAnalyticsScreenName(), getFeedId(), null);
        // The web view is resumed and paused along with the fragment.
        if (webView != null) webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) webView.onPause();
    }

    @Override
    public void onDestroyView() {
        isPageReady = false;
        isTimelineReady = false;
        if (webView != null) {
            // Detached from its parent before destroy() is called.
            ViewParent parent = webView.getParent();
            if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(webView);
            webView.destroy();
            // Nulled so that the methods here which check webView do nothing until a new view
            // exists.
            webView = null;
        }
        errorViewHelper = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        if (broadcastReceiver != null) {
            broadcastReceiver.unregister();
            broadcastReceiver = null;
        }
        super.onDestroy();
    }

    /** Tells the page that its stories changed; reason is e.g. "PullToRefresh", or null. */
    void updateTimeline(String reason) {
        if (isPageReady && webView != null) {
            // The reason is JSON-quoted into a string literal, so "PullToRefresh" arrives with its
            // quotes; null is passed as the bare literal null.
            webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor(SCRIPT_STORIES,
                    reason != null ? JSONObject.quote(reason) : "null"), null);
        }
    }

    /** Shows the error in place of the page; does nothing while there is no view. */
    void showError() {
        if (errorViewHelper == null) return;
        // The message shown is always the ready-timeout text.
        errorViewHelper.message.setText(StringUtils.getLocalisableString(R.string.timeline_loading_error_readytimeout));
        errorViewHelper.fadeIn();
    }

    void reloadWebView() {
        if (webView != null) {
            // isPageReady stays false until onPageFinished fires again, so no update script
            // reaches a page mid-reload; isTimelineReady keeps its value.
            isPageReady = false;
            webView.reload();
        }
    }

    protected void onRetryButtonClicked() {
        // In this class a retry only hides the error view.
        if (errorViewHelper != null) errorViewHelper.hide();
    }

    /** Scrolling of the page, in pixels. */
    protected void timelineDidScrollY(int oldY, int newY) {
    }

    /** Reveals the page. */
    protected void showTimeline() {
        if (webView == null) return;
        if (errorViewHelper != null) errorViewHelper.hide();
        // Animates alpha to 1 over 200 ms.
        webView.animate().alpha(1).setDuration(200).start();
    }

    public void scrollToTop() {
        if (webView != null) webView.scrollTo(0, 0);
    }

    /** Vertical scroll of the page; 0 at the top and while there is no page. */
    public int getScrollYPosition() {
        return webView != null ? webView.getScrollY() : 0;
    }

    /** Opens a story of this timeline in the content pager. */
    void openStory(Story story) {
        FragmentActivity activity = getActivity();
        // Does nothing when the fragment is detached or the story is null.
        if (activity == null || story == null) return;
        Intent intent = new Intent(activity, ContentActivity.class);
        // ContentActivity receives the source screen name, the feed id and the story's augmented
        // JSON.
        intent.putExtra(ContentActivity.SOURCE_SCREEN, getAnalyticsScreenName());
        intent.putExtra(ContentActivity.FEED_ID, getFeedId());
        intent.putExtra(ContentActivity.JSON, story.jsonAugmentedStory.toString());
        activity.startActivity(intent);
    }

    /** The page's view of this timeline. */
    class TimelineBridge extends PugpigBridgeService {

        TimelineBridge() {
        }

        /** The stories of the timeline, as a JSON array. */
        @JavascriptInterface
        public String stories() {
            // Bridge methods are called on the web view's JavaScript thread, not on the main
            // thread.
            return getStories().toString();
        }

        /** The feed, its type and title, the story to highlight and the subclass's entries. */
        @JavascriptInterface
        public String timelineInfo() {
            JSONObject info = new JSONObject();
            JSONUtils.put(info, "feedId", getFeedId());
            JSONUtils.put(info, "type", getType());
            JSONUtils.put(info, "title", getTitle());
            Bundle args = getArguments();
            if (args != null) {
                JSONUtils.put(info, "highlightedStoryId", args.getString(TIMELINE_STORY_ID));
                // Read from the arguments on each call; missing keys give null and false.
                JSONUtils.put(info, "retainCarouselState", args.getBoolean(RETAIN_CAROUSEL_STATE));
            }
            for (Map.Entry<String, JSONObject> entry : getTimelineInfo().entrySet()) {
                // Subclass entries are put last, so they replace a base key of the same name.
                JSONUtils.put(info, entry.getKey(), entry.getValue());
            }
            return info.toString();
        }

        /** Opens a story of the timeline, given as its JSON. */
        @JavascriptInterface
        public void openStory(String storyJson) {
            Story story = new Story(storyJson);
            // The story is parsed on the bridge thread, then posted to the main looper to start
            // the activity.
            new Handler(Looper.getMainLooper()).post(() -> TimelineFragment.this.openStory(story));
        }

        @Override
        @JavascriptInterface
        public void trackAnalyticsEvent(String json) {
            // Events from the page are tagged with this timeline's screen name.
            App.getAnalytics().trackSendTimelineAnalyticsEvent(getAnalyticsScreenName(), json);
        }

        /** The version of the timeline page, for the logs. */
        @JavascriptInterface
        public void setWebVersion(String version) {
            // Stored app-wide; the Web line of showVersionInfo reads it back through
            // App.getBoltWebVersion.
            App.setBoltWebVersion(version);
        }
    }
}
