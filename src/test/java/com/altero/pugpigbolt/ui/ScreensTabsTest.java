/*
 * Checks the main tab screen, the single-tab and single-timeline screens and several leaf screens
 * under Robolectric, and each test first waits until App is ready. Fragments are inspected through
 * shown, which takes the first fragment that is added and not hidden. contentPage hosts a
 * ContentFragment for a locked story inside a ContentActivity. Some tests change App's shared
 * config, or replace App's paywall manager by reflection, before building the screens that read
 * them.
 */
package com.altero.pugpigbolt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.net.paywall.MeteredPaywallManager;
import com.altero.pugpigbolt.ui.fragment.ContentFragment;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;
import com.altero.pugpigbolt.ui.fragment.TimelineGroupFragment;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;

import stubs.server.Host;

/** The main screen's tab bar over the stock config's tabs, the screens for one tab or timeline, and the meter's banner. */
@RunWith(Host.Runner.class)
public class ScreensTabsTest {

    @Before
    public void appReady() throws Exception {
        assertTrue(Host.runUntil(App::isReady, Duration.ofSeconds(20)));
    }

    /**
     * Returns the first fragment, in the manager's order, that is added and not hidden, or null if
     * there is none; because inactive tabs are kept hidden, this is the one on screen.
     */
    private static Fragment shown(androidx.fragment.app.FragmentActivity activity) {
        return activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.isAdded() && !f.isHidden()).findFirst().orElse(null);
    }

    @Test
    public void tabBarShowsTheVisibleTabsAndSwitchesToEachOnesFragment() throws Exception {
        // A hidden tab is left out of the bar; App opens it on its own screen.
        Constructor<BoltConfig.CustomTab> tab = BoltConfig.CustomTab.class.getDeclaredConstructor(String.class,
                BoltConfig.TabType.class, boolean.class, boolean.class, JSONObject.class, org.json.JSONArray.class);
        tab.setAccessible(true);
        // Adds a settings-type tab named more with a one-item voucher menu; the counts below show
        // that it stays out of the bar.
        App.getConfig().tabs.add(tab.newInstance("more", BoltConfig.TabType.settings, true, false,
                new JSONObject("{\"menu\":[{\"name\":\"voucher\",\"type\":\"voucher\"}]}"), null));

        // TCSA_SELECTED_TAB_NAME picks the tab the screen opens on, here settings.
        Intent intent = new Intent(App.getContext(), TabContainerActivity.class).putExtra("TCSA_SELECTED_TAB_NAME", "settings");
        TabContainerActivity activity = Robolectric.buildActivity(TabContainerActivity.class, intent).setup().get();
        TabLayout bar = activity.binding.tabbar;
        // Four tabs are expected: the config's visible tabs, without the added hidden one.
        assertEquals(4, bar.getTabCount());
        assertEquals("home", bar.getTabAt(0).getText().toString());
        assertEquals("settings", bar.getTabAt(3).getText().toString());
        // Opening on settings selects its position, 3, and shows its SettingsFragment.
        assertEquals(3, bar.getSelectedTabPosition());
        assertTrue(shown(activity) instanceof SettingsFragment);
        assertEquals(View.VISIBLE, activity.binding.toolbar.getVisibility());

        bar.getTabAt(0).select();
        assertTrue(shown(activity) instanceof TimelineGroupFragment);
        // Switching tabs hides the earlier fragment under its tag, tab_ followed by the tab name,
        // rather than removing it.
        assertTrue("the settings tab is kept, hidden", activity.getSupportFragmentManager().findFragmentByTag("tab_settings").isHidden());
        assertNotNull("the timeline host has a support action bar", activity.getSupportActionBar());

        // ExternalTabActivity opens the one named tab on its own screen, titled with that name.
        Intent external = ExternalTabActivity.Companion.createIntent(activity, "more", null, null, null);
        ExternalTabActivity single = Robolectric.buildActivity(ExternalTabActivity.class, external).setup().get();
        assertTrue(shown(single) instanceof SettingsFragment);
        assertEquals("more", single.getSupportActionBar().getTitle().toString());
    }

    /**
     * Hosts a ContentFragment for a locked story of the news feed in a ContentActivity opened by a
     * deep link to another page, and returns the fragment's view once the looper has run; each
     * call makes a new activity.
     */
    private static View contentPage(String storyId) throws Exception {
        JSONObject entry = new JSONObject().put("id", storyId).put("url", storyId + ".html").put("paywall_locked", true);
        Bundle args = new Bundle();
        args.putString(ContentFragment.STORY_JSON, Story.annotate(entry, "news", "https://localhost:8443/feeds/news.json").toString());
        args.putString(ContentFragment.FEED_ID, "news");
        ContentFragment fragment = new ContentFragment();
        fragment.setArguments(args);
        // The host needs an intent of its own to start; the fragment's story comes from its
        // arguments, not from this link.
        Intent intent = new Intent(App.getContext(), ContentActivity.class).putExtra("DEEP_LINK", "https://localhost:8443/other.html");
        ContentActivity host = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
        // commitNow adds the fragment at once, and idling the looper then runs whatever the
        // fragment posted while being created.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.requireView();
    }

    @Test
    public void meteredStoryShowsTheBannerUntilTheMeterRunsOut() throws Exception {
        Constructor<BoltConfig.Paywall> paywall = BoltConfig.Paywall.class.getDeclaredConstructor(String.class, JSONObject.class);
        paywall.setAccessible(true);
        // A metered paywall with a meter of one: the first locked story passes with the banner,
        // and the next one is locked.
        App.getConfig().paywall = paywall.newInstance("metered", new JSONObject("{\"meter\":{\"total\":1}}"));
        Field manager = App.class.getDeclaredField("paywallManager");
        manager.setAccessible(true);
        // App keeps its own paywall manager, so the private field is replaced with a metered
        // manager built on the new config for the screens to use.
        manager.set(App.INSTANCE, new MeteredPaywallManager(App.getConfig().paywall));

        View free = contentPage("m1");
        // The first story is within the meter, so the banner shows and the paywall stays hidden.
        assertEquals(View.VISIBLE, free.findViewById(R.id.paywall_banner_container).getVisibility());
        assertEquals(View.GONE, free.findViewById(R.id.paywall_container).getVisibility());
        TextView message = free.findViewById(R.id.metered_banner_message);
        assertEquals("You are reading one of your free articles.", message.getText().toString());
        free.findViewById(R.id.metered_banner_action).performClick();
        // The banner's action starts another activity, which is seen through the application's
        // queue of started activities.
        assertNotNull("subscribe or sign-in opened", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // m2 is a second distinct story, past the meter of one, so it gets the paywall and no
        // banner.
        View locked = contentPage("m2");
        assertEquals(View.GONE, locked.findViewById(R.id.paywall_banner_container).getVisibility());
        assertEquals(View.VISIBLE, locked.findViewById(R.id.paywall_container).getVisibility());
    }

    @Test
    public void otherScreensOpenWithTheirContent() throws Exception {
        TabContainerActivity from = Robolectric.buildActivity(TabContainerActivity.class).setup().get();
        // Gallery JSON with three entries (an object with url and caption, a bare URL string and
        // an empty object) and a start index of 1.
        ImageGalleryActivity.start(from, "{\"images\":[{\"url\":\"https://localhost:8443/a.png\",\"caption\":\"A\"},\"https://localhost:8443/b.png\",{}],\"index\":1}", null);
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        // The empty object has no URL and is dropped, leaving 2 images, and the pager opens at
        // index 1.
        assertEquals("entries without a URL are left out", 2, gallery.images.size());
        assertEquals(1, ((androidx.viewpager2.widget.ViewPager2) gallery.findViewById(R.id.gallery_pager)).getCurrentItem());

        // A topics set with no selection and the options politics and sport; clicking sport should
        // select only that option.
        App.getConfig().timelineSets.put("topics", new BoltConfig.TimelineSet("topics", new java.util.HashSet<>(),
                new java.util.LinkedHashSet<>(java.util.Arrays.asList("politics", "sport")), BoltConfig.TimelineSet.SelectionType.multiple));
        FeedSelectActivity select = Robolectric.buildActivity(FeedSelectActivity.class, FeedSelectActivity.create(from, "topics")).setup().get();
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // Finds the views showing sport anywhere in the window and clicks the first match.
        select.getWindow().getDecorView().findViewsWithText(found, "sport", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        // The selection is written back into the set held in the shared config.
        assertEquals(java.util.Collections.singleton("sport"), App.getConfig().timelineSets.get("topics").getSelected());

        // With no other icons to offer, the icons screen shows its empty text.
        assertTrue(Host.texts(Robolectric.buildActivity(CustomIconsActivity.class).setup().get()).contains("No other icons are available."));
        Intent audio = new Intent(App.getContext(), com.altero.pugpigaudio.service.AudioPlayerService.class);
        // Binding to the audio service is routed to a service that Robolectric built, so the
        // player connects through that service's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(audio, audio.getComponent(),
                Robolectric.buildService(com.altero.pugpigaudio.service.AudioPlayerService.class, audio).create().get().onBind(audio));
        AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
        assertNotNull("bound to the playback service", player.service);
        // Bound but with nothing loaded, the player shows its idle text.
        assertTrue(Host.texts(player).contains("Nothing is playing"));
        // PaywallActivity takes the story as JSON under STORY_JSON and hosts a PaywallFragment in
        // the content frame; its cancel button finishes the activity.
        Intent paywall = new Intent(App.getContext(), PaywallActivity.class).putExtra(PaywallActivity.STORY_JSON,
                Story.annotate(new JSONObject().put("id", "p1").put("url", "p1.html").put("paywall_locked", true), "news", "https://localhost:8443/feeds/news.json").toString());
        PaywallActivity wall = Robolectric.buildActivity(PaywallActivity.class, paywall).setup().get();
        assertTrue(wall.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof com.altero.pugpigbolt.ui.fragment.PaywallFragment);
        wall.findViewById(R.id.paywall_cancel_button).performClick();
        assertTrue(wall.isFinishing());
    }

    @Test
    public void dynamicTimelineShowsThatTimelineAloneWithUp() {
        // TIMELINE_DYNAMIC_ID opens that one timeline, with the tab bar gone and up navigation
        // shown.
        Intent intent = new Intent(App.getContext(), TabContainerActivity.class).putExtra("TIMELINE_DYNAMIC_ID", "news");
        TabContainerActivity activity = Robolectric.buildActivity(TabContainerActivity.class, intent).setup().get();
        assertEquals(View.GONE, activity.binding.tabbar.getVisibility());
        assertTrue(shown(activity) instanceof TimelineGroupFragment);
        // The home-as-up bit must be set in the action bar's display options.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Up returns true and finishes the screen.
        assertTrue(activity.onSupportNavigateUp());
        assertTrue(activity.isFinishing());
    }
}
