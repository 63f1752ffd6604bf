/*
 * Hosts the app's fragments under Robolectric, either in the screens that use them or in a bare
 * AppCompatActivity, and checks their views, web bridges and navigation. poll runs the main looper
 * until a supplier returns non-null, giving up after 20 s. host adds a fragment to a fresh
 * activity and idles the looper so that the fragment's view exists. TLS trust is set once before
 * the app builds its https client, and each test first waits for App to be ready. Only one test
 * starts a content server, for its own duration; the catalog error test expects no catalog server.
 */
package com.altero.pugpigbolt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.LoginActivity;
import com.altero.pugpigbolt.ui.SettingsContentActivity;
import com.altero.pugpigbolt.ui.SubscribeActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.ui.adapter.TimelinePagerAdapter;
import com.altero.pugpigbolt.ui.views.ContentWebLayout;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.server.ContentServer;
import stubs.server.Host;
import stubs.server.Tls;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/** The app's fragments built on their layouts and bindings, as the screens host them. */
@RunWith(Host.Runner.class)
public class UiFragmentTest {

    /** Runs the main looper until value gives non-null (null after 20 s). */
    static <T> T poll(Supplier<T> value) {
        // The AtomicReference carries the latest value out of the lambda, because locals captured
        // by a lambda must be effectively final.
        AtomicReference<T> result = new AtomicReference<>();
        try {
            // runUntil's result is ignored: on timeout the last value, null, is returned, and the
            // caller's assertNotNull fails.
            Host.runUntil(() -> { result.set(value.get()); return result.get() != null; }, Duration.ofSeconds(20));
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the interruption is not lost; the value reached so
            // far is still returned.
            Thread.currentThread().interrupt();
        }
        return result.get();
    }

    @BeforeClass
    public static void trustTheServer() throws Exception {
        Tls.trust(); // before the app makes its https client
    }

    @Before
    public void appReady() {
        // Maps false to null, so poll keeps waiting until App.isReady is true.
        assertNotNull("app ready", poll(() -> App.isReady() ? true : null));
    }

    private static AppCompatActivity host(Fragment fragment) {
        // setup takes the activity through create, start and resume, so the fragment can be
        // committed at once.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Idling runs whatever the fragment posted while it was being created.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void deepLinkOpensContentFragmentWithWebLayoutBehindLoadingMask() {
        Intent intent = new Intent(App.getContext(), ContentActivity.class)
                .putExtra(ContentActivity.DEEP_LINK, "https://localhost:8443/stories/s1.html")
                .putExtra(ContentActivity.SOURCE_SCREEN, "/Deeplink");
        ContentActivity activity = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
        // The ContentFragment is added after setup, so the fragment list is polled until one of
        // them has a view.
        ContentFragment fragment = poll(() -> activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ContentFragment && f.getView() != null).map(f -> (ContentFragment) f).findFirst().orElse(null));
        assertNotNull("content fragment shown", fragment);

        assertTrue(fragment.contentView instanceof ContentWebLayout);
        // The content view's parent is the binding root, which shows that the stub was inflated in
        // that place.
        assertEquals("content inflated in place of the stub", fragment.binding.getRoot(), ((View) fragment.contentView).getParent());
        // The page load never completes here, so the loading mask is still visible and the advert
        // slot stays gone.
        assertEquals(View.VISIBLE, fragment.binding.loadingMask.getVisibility());
        assertEquals(View.GONE, fragment.binding.advertContainer.getVisibility());
        ShadowWebView web = shadowOf((android.webkit.WebView) fragment.getView().findViewById(R.id.webview));
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().endsWith("/stories/s1.html"));
        // A deep link opens a URL with no story, so the fragment's story is null.
        assertNull("a deep link has no story, so no paywall", fragment.story);

        // A redirect of the page to another site takes the bridge away before that site loads.
        assertNotNull(web.getJavascriptInterface("pugpigBridgeService"));
        // An anonymous WebResourceRequest describes a main-frame redirect, without a gesture, to a
        // site outside the app's pages.
        web.getWebViewClient().shouldOverrideUrlLoading(fragment.getView().findViewById(R.id.webview), new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://elsewhere.example/page.html"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
        // By the time the client returns, the bridge interface has been removed.
        assertNull(web.getJavascriptInterface("pugpigBridgeService"));
    }

    @Test
    public void paywallShowsItsTextsAndCancelClosesTheHost() throws Exception {
        JSONObject entry = new JSONObject().put("id", "s1").put("url", "s1.html").put("paywall_locked", true);
        // PaywallFragment takes its story in the constructor; the entry is locked and tied to the
        // news feed.
        PaywallFragment fragment = new PaywallFragment(new Story(Story.annotate(entry, "news", "https://localhost:8443/feeds/news.json")));
        AppCompatActivity activity = host(fragment);
        View root = fragment.getView();

        assertEquals("Subscribe to read this story.", ((TextView) root.findViewById(R.id.paywall_introduction)).getText().toString());
        assertEquals("Not now", ((TextView) root.findViewById(R.id.paywall_cancel_button)).getText().toString());
        assertEquals("no price, no purchase", View.GONE, root.findViewById(R.id.paywall_purchase_button).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.paywall_subscribe_button).getVisibility());

        // The "Sign in" link (/c/signin, no scheme) is a command of the live domain.
        TextView signIn = root.findViewById(R.id.paywall_already_subscribed);
        ((Spanned) signIn.getText()).getSpans(0, signIn.length(), ClickableSpan.class)[0].onClick(signIn);
        // The first ClickableSpan of the sign-in text is clicked directly, and it starts
        // LoginActivity from the host.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        root.findViewById(R.id.paywall_cancel_button).performClick();
        // Cancel finishes the activity that hosts the fragment.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void subscribeButtonsReadAsTheirSubscriptions() {
        SubscribeActivity activity = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        // The subscription buttons read with the names of their subscriptions.
        assertTrue(Host.texts(activity).containsAll(java.util.List.of("Monthly subscription", "Yearly subscription")));
    }

    @Test
    public void timelineGroupShowsErrorWithRetryWhenCatalogFails() {
        // No server runs in this test, so the catalog load fails.
        TabContainerActivity activity = Robolectric.buildActivity(TabContainerActivity.class).setup().get();
        TimelineGroupFragment fragment = poll(() -> activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TimelineGroupFragment && f.getView() != null).map(f -> (TimelineGroupFragment) f).findFirst().orElse(null));
        assertNotNull(fragment);
        View error = fragment.getView().findViewById(R.id.timelinegroup_error);
        // The error view is polled for, because the failure arrives after the screen opens.
        assertNotNull("error shown (no catalog server)", poll(() -> error.getVisibility() == View.VISIBLE ? true : null));
        assertEquals("Try again", ((TextView) error.findViewById(R.id.loading_error_retry)).getText().toString());
        assertTrue(((TextView) error.findViewById(R.id.loading_error_message)).getText().length() > 0);

        // Copies the current configuration and flips its orientation, landscape to portrait or the
        // reverse.
        Configuration turned = new Configuration(fragment.getResources().getConfiguration());
        turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        // The call must not throw while the fragment has no pager.
        fragment.onConfigurationChanged(turned); // turning the device while there is no pager

        // Clicking retry starts a new load.
        error.findViewById(R.id.loading_error_retry).performClick();
        assertEquals("retry hides the error behind the mask", View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.loading_mask).getVisibility());
    }

    /**
     * Polls for the home tab's pager adapter once it holds more than one feed and its first page
     * fragment exists; a single page would not show a reorder.
     */
    private static TimelinePagerAdapter feedPages(TabContainerActivity activity) {
        return poll(() -> activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TimelineGroupFragment && f.getView() != null)
                .map(f -> ((ViewPager2) f.getView().findViewById(R.id.viewpager)).getAdapter())
                .filter(a -> a instanceof TimelinePagerAdapter && a.getItemCount() > 1 && ((TimelinePagerAdapter) a).getFragment(0) != null)
                .map(a -> (TimelinePagerAdapter) a).findFirst().orElse(null));
    }

    @Test
    public void feedPagesFollowTheirFeedsThroughReorderAndRecreation() throws Exception {
        ContentServer server = ContentServer.start();
        try {
            App.getCatalogFeed().update();
            ActivityController<TabContainerActivity> controller = Robolectric.buildActivity(TabContainerActivity.class).setup();
            TimelinePagerAdapter pages = feedPages(controller.get());
            assertNotNull("home tab pages its feeds", pages);
            List<FeedReference> feeds = new ArrayList<>();
            // Collects the feeds in reverse, from the last page to the first, looking each one up
            // by its page's feed id.
            for (int i = pages.getItemCount() - 1; i >= 0; i--) feeds.add(App.getCatalogFeed().getFeedByFeedIdSynchronously(pages.getFeedId(i)));
            // The fragments must follow their feeds: with feeds A, B, C the list becomes C, B, A,
            // and page 0's fragment must then show C.
            pages.setFeeds(new ArrayList<>(feeds));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(feeds.get(0).identifier, poll(() -> pages.getFragment(0)).getFeedId());

            // recreate tears the activity down and rebuilds it from saved state; each restored
            // page fragment must match its adapter position.
            controller.recreate();
            TimelinePagerAdapter recreated = feedPages(controller.get());
            assertNotNull("the recreated tab pages its feeds", recreated);
            assertEquals(recreated.getFeedId(0), recreated.getFragment(0).getFeedId());
        } finally {
            // Stopped in finally so that a failure leaves no server running for later tests.
            server.stop();
        }
    }

    @Test
    public void scrubberOpensWithNoStoriesYet() {
        // Built with its no-argument constructor and no stories; hosting it must still produce a
        // view.
        ScrubberFragment scrubber = new ScrubberFragment(); // as the system recreates it
        host(scrubber);
        assertNotNull(scrubber.getView());
    }

    @Test
    public void savedTimelineServesItsStoriesToThePageAndRevealsIt() throws Exception {
        // Creates the saved timeline for bookmarks, which matches the analytics name
        // /t/saved/bookmarks checked below.
        SavedTimelineFragment fragment = SavedTimelineFragment.create("saved", "bookmarks", null);
        host(fragment);
        ShadowWebView web = shadowOf(fragment.webView);
        // The page loads from App.getNoxyBaseUrl() and stays at alpha 0 until it is ready.
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().contains(App.getNoxyBaseUrl()));
        assertEquals(0f, fragment.webView.getAlpha(), 0f);

        // The page's JavaScript interface is a TimelineBridge that serves the stories as a JSON
        // array, empty here, along with the timeline's type and title.
        TimelineFragment.TimelineBridge bridge = (TimelineFragment.TimelineBridge) web.getJavascriptInterface("pugpigBridgeService");
        assertEquals("[]", bridge.stories());
        JSONObject info = new JSONObject(bridge.timelineInfo());
        assertEquals("SavedTimeline", info.getString("type"));
        assertEquals("Saved", info.getString("title"));
        assertEquals("/t/saved/bookmarks", fragment.getAnalyticsScreenName());

        // Calling onPageFinished by hand marks the page ready, pushes the stories through
        // pugpigUpdate and reveals the view at alpha 1.
        web.getWebViewClient().onPageFinished(fragment.webView, web.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.isPageReady);
        assertTrue(web.getLastEvaluatedJavascript(), web.getLastEvaluatedJavascript().contains("pugpigUpdate('stories', null)"));
        assertEquals(1f, fragment.webView.getAlpha(), 0f);
    }

    @Test
    public void settingsTabListsTheConfigMenuAndOpensItsScreens() throws Exception {
        SettingsFragment fragment = SettingsFragment.create("settings");
        AppCompatActivity activity = host(fragment);
        // The menu is the first child of the fragment's root view, with three rows, the first two
        // being Sign in and Redeem a voucher.
        ViewGroup list = (ViewGroup) ((ViewGroup) fragment.getView()).getChildAt(0);
        assertEquals(3, list.getChildCount());
        assertEquals("Sign in", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Redeem a voucher", ((TextView) list.getChildAt(1)).getText().toString());

        list.getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull("sign-in screen started", started);
        // Sign in starts the same component as the login intent that Auth gives for this activity.
        assertEquals(App.getAuth().getLoginIntent(activity).getComponent(), started.getComponent());

        // An item named after a settings page opens that page, with the link's query.
        Constructor<BoltConfig.SettingsConfig> page = BoltConfig.SettingsConfig.class.getDeclaredConstructor(String.class, String.class);
        page.setAccessible(true);
        // A settings page named privacy, removed again in finally as the last element so the
        // shared config gets its earlier list back.
        App.getConfig().settings.add(page.newInstance("privacy", "https://localhost:8443/privacy.html"));
        try {
            Intent intent = SettingsFragment.intentForField("privacy", "settings", "url", activity,
                    Uri.parse("https://localhost:8443/t/settings/privacy?from=push"));
            assertEquals(SettingsContentActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("https://localhost:8443/privacy.html?from=push", intent.getDataString());
            assertEquals("privacy", intent.getStringExtra("SETTINGS_KEY"));
            assertEquals("settings", intent.getStringExtra("TAB_NAME"));
        } finally {
            App.getConfig().settings.remove(App.getConfig().settings.size() - 1);
        }
        // A darkmode field, and a url field whose name matches no settings page, both yield no
        // intent.
        assertNull(SettingsFragment.intentForField("darkmode", "settings", "darkmode", activity, null));
        assertNull(SettingsFragment.intentForField("nothing", "settings", "url", activity, null));
    }

    @Test
    public void storyBridgeFormatsAQuantityStringWithItsNumber() {
        Intent intent = new Intent(App.getContext(), ContentActivity.class)
                .putExtra(ContentActivity.DEEP_LINK, "https://localhost:8443/stories/s1.html");
        ContentActivity activity = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
        // poll returns the WebView once the ContentFragment has inflated it.
        android.webkit.WebView view = poll(() -> activity.findViewById(R.id.webview));
        assertNotNull("story page shown", view);
        PugpigBridgeService bridge = (PugpigBridgeService) shadowOf(view).getJavascriptInterface("pugpigBridgeService");
        // cycle_day with a quantity of 3 picks the plural form and fills in 3; the result comes
        // back as a JSON string, "3 days" in quotes.
        assertEquals("\"3 days\"", bridge.localizableQuantityString("{\"stringId\":\"cycle_day\",\"quantity\":\"3\",\"params\":[\"3\"]}"));
    }

    @Test
    public void onlyTheAppsOwnPagesGetTheBridge() {
        // Accepted are https pages on the content host and pages under the Noxy base URL; plain
        // http on the same host, another host and null are refused.
        assertTrue(WebViewHelper.isBridgeSafeUrl("https://localhost:8443/stories/s1.html"));
        assertTrue(WebViewHelper.isBridgeSafeUrl(App.getNoxyBaseUrl() + "/bolt/timeline.html"));
        assertFalse(WebViewHelper.isBridgeSafeUrl("http://localhost:8443/stories/s1.html"));
        assertFalse(WebViewHelper.isBridgeSafeUrl("https://elsewhere.example/page.html"));
        assertFalse(WebViewHelper.isBridgeSafeUrl(null));
    }

    @Test
    public void linksLeaveTheWebViewOnlyForOtherSitesAndApps() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The WebView's current URL, on an outside site, is what the link checks compare against.
        android.webkit.WebView view = new android.webkit.WebView(activity);
        view.loadUrl("https://account.example/settings.html");
        // A fragment-only jump within the current page stays in the WebView.
        assertFalse("a jump within the page", WebViewHelperClient.launchUrl(activity, view, "https://account.example/settings.html#top"));
        // Another page of the same outside site also stays in the WebView.
        assertFalse("a page of the same other site", WebViewHelperClient.launchUrl(activity, view, "https://account.example/details.html"));

        // A mailto link leaves through an ACTION_VIEW intent.
        assertTrue(WebViewHelperClient.launchUrl(activity, view, "mailto:help@account.example"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // A link to a different site is opened outside the WebView, with its URL as the intent's
        // data.
        assertTrue(WebViewHelperClient.launchUrl(activity, view, "https://elsewhere.example/news.html"));
        assertEquals("https://elsewhere.example/news.html", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
