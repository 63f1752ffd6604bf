/*
 * Shows the timeline for one catalog feed: stories fetched for the feed go to the base timeline's
 * web page, with a pull-to-refresh control and an optional bottom ad. onCreate restores the feed
 * reference from the arguments, starts a download and registers broadcast actions before calling
 * super. Each download result is posted to the main thread, where handleResponse keeps successful
 * data, updates the time JSON that JavaScript reads through FeedTimelineBridge, and redraws the
 * timeline. The timeline is first shown once both the first successful response and the base
 * class's isTimelineReady flag are in; a failed first response shows the error instead.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.Category;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.StoriesFeed;
import com.altero.pugpigbolt.domain.URLRewriter;
import com.altero.pugpigbolt.net.CachePolicy;
import com.altero.pugpigbolt.net.DownloadMethod;
import com.altero.pugpigbolt.net.Timeout;
import com.altero.pugpigbolt.net.ads.AdProvider;
import com.altero.pugpigbolt.ui.util.ScreenType;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.util.JSONUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedTimelineFragment extends TimelineFragment
{
    /**
     * Arguments key for the feed's raw catalog entry, stored as a JSON string.
     */
    private static final String FEED_JSON = "FEED_JSON";

    /**
     * The feed reference is held in a field; its catalog entry also goes in the arguments, so a
     * fragment recreated from saved state rebuilds it in onCreate.
     */
    public static Fragment create(FeedReference feed, String highlightedStoryId, String timelineGroup, Boolean useSavedCarouselState) {
        FeedTimelineFragment f = new FeedTimelineFragment();

        f.setFeedReference(feed);

        Bundle bundle = new Bundle();
        bundle.putString(FEED_JSON, feed.rawEntry.toString());
        bundle.putString(TIMELINE_GROUP, timelineGroup);
        bundle.putString(TIMELINE_STORY_ID, highlightedStoryId);
        bundle.putBoolean(RETAIN_CAROUSEL_STATE, useSavedCarouselState);

        f.setArguments(bundle);
        return f;
    }

    // region Storage

    private FeedReference feedReference = null;

    /**
     * Starts as EMPTY so getStories and getTimelineInfo never see null; only successful responses
     * replace it.
     */
    private StoriesFeed.Response storyFeedResponse = StoriesFeed.Response.EMPTY;

    /**
     * Set by the first successful response and never cleared, so later responses, failed or not,
     * no longer call showTimeline or showError.
     */
    private boolean isContentReady = false;

    // optimisation to avoid re-serializing time data sent to javascript
    private final JSONObject updateTimeInfo = new JSONObject();

    // Only refresh or reload on broadcasts once the view has been created.
    private boolean hasCreatedView = false;

    // Ads
    private View adView = null;
    private ViewGroup adContainerView = null;

    /**
     * Sum of absolute scroll deltas, counted only until the feed is marked viewed. For example,
     * with a screen major size of 2000, scrolling 600 down and 500 up gives 1100, which is over
     * 1000 and marks the feed.
     */
    private int totalScrolledY = 0;

    /**
     * Built in onCreate after the first download starts. This works because each response is
     * posted to the main looper, so handleResponse runs only after onCreate returns.
     */
    private DateFormat dateFormat;

    // endregion

    // region Getters & Setters

    private void setFeedReference(FeedReference value) {
        feedReference = value;
    }

    @Override
    FeedReference getFeedReference() {
        return feedReference;
    }

    @Override
    String getFeedId() {
        return (feedReference != null ? feedReference.identifier : null);
    }

    @Override
    String getTitle() {
        // Draft feeds get a "[Draft] " prefix; with no feed reference the title is empty.
        return (feedReference != null
                ? (feedReference.isDraft ? "[Draft] " : "") + feedReference.title
                : "");
    }

    // endregion

    // region TimelineFragment Overrides

    @Override
    protected String getType() {
        return ScreenType.Timeline.name();
    }

    @Override
    protected URLRewriter getUrlRewriter() {
        // Falls back to the app-wide rewriter when no feed reference is set.
        return feedReference != null ? feedReference.urlRewriter : App.getURLRewriter();
    }

    @Override
    protected JSONArray getStories() {
        return storyFeedResponse.getStories();
    }

    @Override
    protected Map<String, JSONObject> getTimelineInfo() {
        // Holds the raw feed entry when a feed is known, and the response metadata only when it
        // has at least one key.
        HashMap<String, JSONObject> timelineInfo = new HashMap<>();

        // Send the FeedReference
        if ( feedReference != null ) timelineInfo.put("feedReference", feedReference.rawEntry);

        JSONObject metaData = storyFeedResponse.getMetadata();
        if ( metaData.length() > 0 )
        {
            timelineInfo.put("metadata", metaData);
        }

        return timelineInfo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        String feedJson = getArguments() != null ? getArguments().getString(FEED_JSON) : null;
        // Runs only when create() did not set the field, as after recreation from saved state; the
        // first entry parsed from the stored JSON is used.
        if (feedReference == null && feedJson != null)
            feedReference = FeedReference.feedFromString(App.getConfig().timeLinesURL, feedJson).get(0);

        // Tell the storyFeedResponse to refresh if stale.
        asyncDownload(true, null);

        // Bind to start a refresh
        broadcastReceiverActions.put(AppBroadcastReceiver.Action.ApplicationForegrounded, bundle -> {
            // asyncDownload(true, ...) uses Timeout(2L) with the stale-fallback cache policy and
            // does no prefetch.
            if ( hasCreatedView ) asyncDownload(true, null);
        });

        broadcastReceiverActions.put(AppBroadcastReceiver.Action.SessionExpired, bundle -> {
            if (hasCreatedView) reloadWebView();
        });

        // Both time fields start at the current moment, so updateTime returns values before any
        // response arrives.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONUtils.put(updateTimeInfo, "dateTime", dateFormat.format(new Date()));
        JSONUtils.put(updateTimeInfo, "lastCheckedDateTime", dateFormat.format(new Date()));

        // The download and the receiver actions are set up before super.onCreate, so that the
        // base class registers the filled broadcastReceiverActions map.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);

        if (App.getAdProvider() != null)
        {
            App.getAdProvider().registerWebAdView(webView);
        }

        adContainerView = v.findViewById(R.id.timeline_advert_container);
        // initAd adds the ad to adContainerView, so the container must be looked up first.
        initAd();

        swipeRefresh.setColorSchemeColors(App.getTheme().getTimeline_pull_to_refresh_icon_colour());
        swipeRefresh.setProgressBackgroundColorSchemeColor(App.getTheme().getTimeline_pull_to_refresh_background_colour());
        // Pull-to-refresh keeps the TTL (standard cache policy, no deadline), and because it
        // passes DownloadMethod.User, a successful response also triggers an edition prefetch.
        swipeRefresh.setOnRefreshListener(() -> {
            swipeRefresh.setRefreshing(true);
            App.getAnalytics().trackTimelinePullToRefresh(getFeedId());
            asyncDownload(false, DownloadMethod.User);
        });

        // From here on, the foreground and session-expired broadcasts act on this fragment.
        hasCreatedView = true;

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        swipeRefresh.setOnRefreshListener(null);

        // Stops broadcast actions from touching the destroyed web view until onCreateView runs
        // again.
        hasCreatedView = false;

        // Clearing adView lets the next onCreateView's initAd build a new ad.
        if (adView != null && adContainerView != null) {
            App.getAdProvider().destroyAdView(adView);
            adContainerView.removeAllViews();
            adView = null;
        }
    }

    @Override
    protected void onRetryButtonClicked()
    {
        // A retry forces a fresh download before the base retry behaviour runs.
        asyncDownload(true, null);
        super.onRetryButtonClicked();
    }

    @Override
    protected void timelineDidScrollY(int oldY, int newY) {
        String feedId = getFeedId();

        // Nothing is counted without a feed id, and counting stops once the feed has been marked
        // viewed.
        if (!TextUtils.isEmpty(feedId) && !FeedReference.hasViewedFeed(feedId)) {
            totalScrolledY += Math.abs(oldY - newY);

            if (totalScrolledY > App.getDevice().getScreenMajorSize()/2) {
                FeedReference.setFeedViewed(feedId);
            }
        }
    }

    @Override
    protected void showTimeline()
    {
        // Does nothing until both flags are true. handleResponse calls this right after setting
        // isContentReady, and pull-to-refresh is enabled only here.
        if ( isContentReady && isTimelineReady )
        {
            super.showTimeline();
            swipeRefresh.setEnabled(true);
        }
    }

    @Override
    protected TimelineBridge getTimelineBridge() {

        return new FeedTimelineBridge();
    }

    // endregion

    // region Bridging

    class FeedTimelineBridge extends TimelineFragment.TimelineBridge{
        /**
         * Name passed to PugpigBridgeService.getUpdateScriptFor in handleResponse; the script it
         * returns is evaluated in the web view after new time data is stored.
         */
        protected static final String SCRIPT_UPDATE_TIME = "updateTime";

        FeedTimelineBridge() {
            super();
        }

        @JavascriptInterface
        public String updateTime() {
            // Returns the shared object holding dateTime and lastCheckedDateTime as UTC strings.
            return updateTimeInfo.toString();
        }
    }

    // endregion

    // region Privates

    private void asyncDownload(boolean ignoreTTL, DownloadMethod fallbackIfChanged) {
        if (feedReference == null) return;

        // ignoreTTL true means Timeout(2L) with HTTP_STANDARD_STALE_FALLBACK. False means no
        // effective deadline with HTTP_STANDARD, and only pull-to-refresh passes false.
        Timeout timeout = ignoreTTL ? new Timeout(2L) : Timeout.distantFuture;

        CachePolicy cachePolicy = ignoreTTL ? CachePolicy.HTTP_STANDARD_STALE_FALLBACK : CachePolicy.HTTP_STANDARD;

        // The fetch callback is reposted to the main looper because handleResponse changes views
        // and the web view.
        StoriesFeed.fetch(feedReference, cachePolicy, timeout, response -> new Handler(Looper.getMainLooper()).post(() -> {

            handleResponse(response);

            // Prefetch happens only when a method was given and the fetch succeeded.
            if (fallbackIfChanged != null && response.isSuccessful()) App.getEditionLibrary().prefetch(feedReference.identifier, fallbackIfChanged);

        }));
    }

    private void handleResponse(StoriesFeed.Response response)
    {
        boolean wasSuccessful = response.isSuccessful();
        boolean isNewData = response.hasChanged();
        // dateTime takes the response's timestamp, while lastCheckedDateTime takes the current
        // time.
        Date responseDate = new Date(response.getResponseTimestamp());

        App.getLog().i("Timeline updated: feedId:%s sent-%s changed-%s (%s)", getFeedId(), isContentReady, isNewData, dateFormat.format(responseDate));

        // A failed response keeps the previous stories but still updates the times and redraws.
        if (wasSuccessful) this.storyFeedResponse = response;

        JSONUtils.put(updateTimeInfo, "dateTime", dateFormat.format(responseDate));
        JSONUtils.put(updateTimeInfo, "lastCheckedDateTime", dateFormat.format(new Date()));

        // A spinning indicator means this response answers a pull, so the update is tagged
        // "PullToRefresh" and the spinner is stopped.
        boolean isPullToRefresh = swipeRefresh != null && swipeRefresh.isRefreshing();
        if (isPullToRefresh) swipeRefresh.setRefreshing(false);

        // We might have loaded the HTML long before our API data came back - update the javascript timer if it has.
        if ( isPageReady ) {

            String js = PugpigBridgeService.getUpdateScriptFor(FeedTimelineBridge.SCRIPT_UPDATE_TIME);

            webView.evaluateJavascript(js, null);
        }

        updateTimeline(isPullToRefresh ? "PullToRefresh" : null);

        // First response gets promoted to the UI
        if ( !isContentReady ) {
            // Later responses skip this block, so a failure after content is shown leaves the old
            // timeline on screen.
            if (wasSuccessful) {
                isContentReady = true;
                showTimeline();
            }
            else {
                showError();
            }
        }
    }

    private void initAd()
    {
        String adUnitId = null;

        if (feedReference != null) {
            // The ad unit id is the term of the category with this scheme. Without it, or without
            // an ad provider, the container is left as it is.
            Category dfpCategory = feedReference.categoryWithScheme("http://schema.pugpig.com/dfpadunitid");
            if (dfpCategory != null) adUnitId = dfpCategory.term;

            if (!TextUtils.isEmpty(adUnitId) && App.getAdProvider() != null) {
                Bundle extras = new Bundle();
                extras.putString("platform", "app");
                extras.putString("site", "mobile");
                extras.putString("position", "bottom_leaderboard");

                adView = App.getAdProvider().adViewForId(getActivity(), adUnitId, extras, null, new AdProvider.AdListener() {
                    @Override
                    public void onAdFailed()
                    {
                        // A failed ad hides the whole container.
                        adContainerView.setVisibility(View.GONE);
                    }
                });

                adContainerView.addView(adView);
                adContainerView.setVisibility(View.VISIBLE);
            }
        }
    }

    // endregion

}
