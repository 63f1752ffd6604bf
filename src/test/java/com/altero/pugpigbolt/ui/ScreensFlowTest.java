/*
 * Drives several screens under Robolectric against a content server that each test starts and
 * stops, with TLS trust set once before any https client exists. The tests cover the story pager
 * opening at a given story and saving the reader's place, a ticked topic adding its feed to the
 * home tab, per-tab toolbar titles, and locked pages showing the paywall after load. They also
 * cover the onboarding gate in front of the launcher, the required analytics consent and voucher
 * redemption. App's config and catalog are shared, so tests that change them, such as timeline
 * sets or help screens, call update to reload the catalog from the current server.
 */
package com.altero.pugpigbolt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.StoriesFeed;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.ui.fragment.ContentFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.ContentServer;
import stubs.server.Host;
import stubs.server.Tls;

/** The story pager, the launch gates and the voucher screen against the content and account stand-ins. */
@RunWith(Host.Runner.class)
public class ScreensFlowTest {
    private ContentServer server;

    @BeforeClass
    public static void trustTheServer() throws Exception {
        Tls.trust(); // before the app makes its https client, whichever test runs first
    }

    @Before
    public void start() throws Exception {
        server = ContentServer.start(); // with the account server
        // Waiting for readiness in setup means every test starts with App's config and catalog
        // available; the wait is bounded at 20 s.
        assertTrue(Host.runUntil(App::isReady, Duration.ofSeconds(20)));
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void feedOpensAtItsStoryAndPagingRemembersThePlace() throws Exception {
        App.getCatalogFeed().update(); // the app started before this server did
        // Polls until the catalog holds the news feed, since the update completes later.
        assertTrue(Host.runUntil(() -> App.getCatalogFeed().getFeedByFeedIdSynchronously("news") != null, Duration.ofSeconds(20)));
        AtomicReference<List<Story>> stories = new AtomicReference<>();
        // fetch delivers its stories through the callback, so the list is held in an
        // AtomicReference and polled for.
        StoriesFeed.fetch("news", response -> stories.set(response.getArticles()));
        assertTrue(Host.runUntil(() -> stories.get() != null, Duration.ofSeconds(20)));
        // The second story, at index 1, is the one opened, so the pager should start on page 1
        // rather than 0.
        Story second = stories.get().get(1);

        // As PugpigBridgeService opens an edition's story.
        Intent intent = new Intent(App.getContext(), ContentActivity.class).putExtra("SOURCE_SCREEN", "/Timeline")
                .putExtra("FEED_ID", "news").putExtra("JSON", second.jsonAugmentedStory.toString());
        // The intent carries the story JSON together with the feed id, which lets the activity
        // page through the whole feed and keep a feed reference.
        ContentActivity activity = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
        // Waits until the adapter exists and the fragment of page 1 has a view, because the pages
        // are built after setup.
        assertTrue(Host.runUntil(() -> activity.adapter != null && activity.adapter.getFragment(1) != null
                && activity.adapter.getFragment(1).getView() != null, Duration.ofSeconds(20)));
        assertEquals(1, activity.binding.pager.getCurrentItem());
        ContentFragment page = activity.adapter.getFragment(1);
        // The page's story argument decodes back to id n2, the second story of the news feed.
        assertEquals("n2", new Story(page.getArguments().getString(ContentFragment.STORY_JSON)).getId());
        assertNotNull(activity.feedReference);

        activity.binding.pager.setCurrentItem(0, false);
        // A condition that never holds just runs the main looper for 200 ms, giving the page
        // change time to be saved.
        Host.runUntil(() -> false, Duration.ofMillis(200));
        // After paging to 0, the edition user state records the first story's absolute URL as the
        // place in the news feed.
        assertEquals(stories.get().get(0).getAbsoluteUrl(), App.getEditionLibrary().getEditionUserState().get("news").getStoryURL());

        // A link to another story of the feed pages to it; other links are not taken.
        assertTrue(activity.navigateToUrl(second.getAbsoluteUrl()));
        assertEquals(1, activity.binding.pager.getCurrentItem());
        assertFalse(activity.navigateToUrl("https://localhost:8443/elsewhere.html"));

        // A position of 99, past the end of the list, must leave the adapter holding every story.
        activity.adapter.setItems(stories.get(), 99); // a refresh while the place is past the pages
        assertEquals(stories.get().size(), activity.adapter.getItemCount());
    }

    @Test
    public void aTickedTopicShowsItsFeedOnTheHomeTabAtOnce() throws Exception {
        // Replaces the server with one whose catalog ties the extra feed to the extra option
        // through timeline_sets, so that feed shows on the home tab only once the option is
        // ticked.
        server.stop();
        Path data = Files.createTempDirectory("topics");
        Files.writeString(data.resolve("timelines.json"), "{\"timelines\":[{\"id\":\"news\",\"title\":\"News\",\"url\":\"news.json\"},"
                + "{\"id\":\"extra\",\"title\":\"Extra\",\"url\":\"extra.json\",\"timeline_sets\":[\"extra\"]}]}");
        server = new ContentServer(data.toFile(), ContentServer.PORT).begin();
        // Adds a multiple-choice set named topics with nothing selected and the options extra and
        // other; LinkedHashSet keeps the options in this order.
        App.getConfig().timelineSets.put("topics", new BoltConfig.TimelineSet("topics", new HashSet<>(),
                new LinkedHashSet<>(Arrays.asList("extra", "other")), BoltConfig.TimelineSet.SelectionType.multiple));
        App.getCatalogFeed().update();
        TabContainerActivity tabs = Robolectric.buildActivity(TabContainerActivity.class).setup().get();
        Host.assertShows(tabs, List.of("News"));
        assertFalse(Host.texts(tabs).contains("Extra"));

        FeedSelectActivity select = Robolectric.buildActivity(FeedSelectActivity.class, FeedSelectActivity.create(tabs, "topics")).setup().get();
        // Ticking extra on the selection screen must add the tab to the home screen that is
        // already open, with no further load.
        Host.viewWithText(select, "extra").performClick();
        Host.assertShows(tabs, List.of("News", "Extra"));
        // A second click unticks the option; the tab's removal is polled for up to 10 s.
        Host.viewWithText(select, "extra").performClick();
        assertTrue(Host.runUntil(() -> !Host.texts(tabs).contains("Extra"), Duration.ofSeconds(10)));
    }

    @Test
    public void eachTabShowsItsOwnTitleAndATimelineTabItsFeeds() throws Exception {
        App.getCatalogFeed().update();
        TabContainerActivity tabs = Robolectric.buildActivity(TabContainerActivity.class).setup().get();
        // The title is polled because the home tab takes it from the catalog, which loads after
        // setup.
        assertTrue(Host.runUntil(() -> "News".equals(String.valueOf(tabs.binding.toolbar.getTitle())), Duration.ofSeconds(20)));
        // Tab 3 is the settings tab, and its title replaces the home title at once.
        tabs.binding.tabbar.getTabAt(3).select();
        assertEquals("settings", String.valueOf(tabs.binding.toolbar.getTitle()));
        App.getCatalogFeed().timelineSetsChanged(); // the hidden timeline tab takes its feeds again
        Host.runUntil(() -> false, Duration.ofMillis(200));
        // The refreshed timeline tab, though hidden, must not put its title back over the settings
        // title.
        assertEquals("settings", String.valueOf(tabs.binding.toolbar.getTitle()));
        tabs.binding.tabbar.getTabAt(0).select();
        assertEquals("News", String.valueOf(tabs.binding.toolbar.getTitle()));
    }

    @Test
    public void linkedLockedPagesShowThePaywallOnceLoaded() throws Exception {
        // One story page and one edition page, each opened by deep link; each is expected to show
        // the paywall.
        for (String page : List.of("stories/s2.html", "editions/ed-2026-12/p1.html")) {
            Intent intent = new Intent(App.getContext(), ContentActivity.class).putExtra(ContentActivity.DEEP_LINK, "https://localhost:8443/" + page);
            ContentActivity activity = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
            AtomicReference<View> content = new AtomicReference<>();
            assertTrue(Host.runUntil(() -> { content.set(activity.findViewById(R.id.webview)); return content.get() != null; }, Duration.ofSeconds(20)));
            WebView web = (WebView) content.get();
            // Robolectric loads nothing, so the client's onPageFinished is called by hand; the
            // paywall is expected to appear only after that call.
            shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
            // The page path serves as the failure message, naming which of the two links failed.
            assertTrue(page, Host.runUntil(() -> activity.findViewById(R.id.paywall_container).getVisibility() == View.VISIBLE, Duration.ofSeconds(20)));
        }
    }

    @Test
    public void onboardingClosingLetsTheLauncherGoOn() throws Exception {
        // HelpScreen's constructor is reached by reflection with setAccessible, and the parameter
        // types listed must match its declaration exactly.
        Constructor<BoltConfig.HelpScreen> screen = BoltConfig.HelpScreen.class.getDeclaredConstructor(String.class,
                BoltConfig.HelpScreen.Type.class, boolean.class, boolean.class, boolean.class, HashSet.class);
        screen.setAccessible(true);
        // A help screen named welcome, offered for every VagueAuthState, so the onboarding gate
        // applies whatever the sign-in state.
        App.getConfig().helpScreens.add(screen.newInstance("welcome", BoltConfig.HelpScreen.Type.help_screen, false, true, false,
                new HashSet<>(Arrays.asList(Auth.VagueAuthState.values()))));
        assertFalse(OnboardingActivity.hasShownOnboarding());

        Intent main = App.getContext().getPackageManager().getLaunchIntentForPackage(App.getContext().getPackageName());
        // The launcher is built with the package's launch intent, as when the app is opened from
        // the home screen.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, main).setup().get();
        ShadowActivity shadow = shadowOf(launcher);
        AtomicReference<ShadowActivity.IntentForResult> started = new AtomicReference<>();
        // The launcher starts onboarding for a result; the start is polled because it comes after
        // the launcher's own checks.
        assertTrue(Host.runUntil(() -> { started.set(shadow.getNextStartedActivityForResult()); return started.get() != null; }, Duration.ofSeconds(20)));
        assertEquals(OnboardingActivity.class.getName(), started.get().intent.getComponent().getClassName());

        // Onboarding is built from the very intent the launcher sent.
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, started.get().intent).setup().get();
        AtomicReference<android.view.View> skip = new AtomicReference<>();
        assertTrue(Host.runUntil(() -> { skip.set(onboarding.findViewById(R.id.onboarding_skip)); return skip.get() != null; }, Duration.ofSeconds(5)));
        // Skipping finishes onboarding and records it as shown, so the gate is passed from then
        // on.
        skip.get().performClick();
        assertTrue(onboarding.isFinishing());
        assertTrue(OnboardingActivity.hasShownOnboarding());

        // Even a cancelled result must let the launcher go on: it starts the tab screen and
        // finishes.
        shadow.receiveResult(started.get().intent, Activity.RESULT_CANCELED, null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TabContainerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void requiredConsentWaitsForAnAnswerAndKeepsIt() {
        // REQUIRE_RESPONSE set to true makes the consent screen insist on an answer.
        Intent intent = new Intent(App.getContext(), AnalyticsConsentActivity.class).putExtra("REQUIRE_RESPONSE", true);
        AnalyticsConsentActivity activity = Robolectric.buildActivity(AnalyticsConsentActivity.class, intent).setup().get();
        // Back is ignored: the screen stays open and nothing is recorded as shown.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertFalse(AnalyticsConsentActivity.hasShown());

        // Declining counts as an answer: the screen finishes, is recorded as shown and leaves
        // analytics disabled.
        activity.findViewById(R.id.consent_decline).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(AnalyticsConsentActivity.hasShown());
        assertFalse(App.getAnalytics().isEnabled());
    }

    @Test
    public void voucherLinkPrefillsTheCodeAndRedeemingClosesTheScreen() throws Exception {
        // The voucher link's code is carried in the intent for the redeem screen.
        Intent intent = App.getAuth().getVoucherCodeIntent(App.getContext(), "BOLT-2026");
        assertEquals(RedeemVoucherActivity.class.getName(), intent.getComponent().getClassName());
        RedeemVoucherActivity activity = Robolectric.buildActivity(RedeemVoucherActivity.class, intent).setup().get();
        // The code field is the first child of the auth fields, filled in from the intent.
        EditText code = (EditText) activity.binding.authFields.getChildAt(0);
        assertEquals("BOLT-2026", code.getText().toString());

        activity.binding.authSubmit.performClick();
        // Redeeming goes through the account server, so finishing is polled for; afterwards Auth
        // reports access by voucher.
        assertTrue(Host.runUntil(activity::isFinishing, Duration.ofSeconds(20)));
        assertTrue(App.getAuth().isAuthorisedByVoucher());
    }
}
