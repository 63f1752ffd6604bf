package com.altero.pugpigbolt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;
import com.altero.pugpigbolt.ui.fragment.TimelineGroupFragment;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.lang.reflect.Constructor;
import java.time.Duration;

import stubs.server.Host;

/** The main screen's tab bar over the stock config's tabs, and the screens for one tab or timeline. */
@RunWith(Host.Runner.class)
public class ScreensTabsTest {

    @Before
    public void appReady() throws Exception {
        assertTrue(Host.runUntil(App::isReady, Duration.ofSeconds(20)));
    }

    private static Fragment shown(androidx.fragment.app.FragmentActivity activity) {
        return activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.isAdded() && !f.isHidden()).findFirst().orElse(null);
    }

    @Test
    public void tabBarShowsTheVisibleTabsAndSwitchesToEachOnesFragment() throws Exception {
        // A hidden tab is left out of the bar; its links open it on its own screen.
        Constructor<BoltConfig.CustomTab> tab = BoltConfig.CustomTab.class.getDeclaredConstructor(String.class,
                BoltConfig.TabType.class, boolean.class, boolean.class, JSONObject.class, org.json.JSONArray.class);
        tab.setAccessible(true);
        App.getConfig().tabs.add(tab.newInstance("more", BoltConfig.TabType.settings, true, false,
                new JSONObject("{\"menu\":[{\"name\":\"voucher\",\"type\":\"voucher\"}]}"), null));

        Intent intent = new Intent(App.getContext(), TabContainerActivity.class).putExtra("TCSA_SELECTED_TAB_NAME", "settings");
        TabContainerActivity activity = Robolectric.buildActivity(TabContainerActivity.class, intent).setup().get();
        TabLayout bar = activity.binding.tabbar;
        assertEquals(4, bar.getTabCount());
        assertEquals("home", bar.getTabAt(0).getText().toString());
        assertEquals("settings", bar.getTabAt(3).getText().toString());
        assertEquals(3, bar.getSelectedTabPosition());
        assertTrue(shown(activity) instanceof SettingsFragment);
        assertEquals(View.VISIBLE, activity.binding.toolbar.getVisibility());

        bar.getTabAt(0).select();
        assertTrue(shown(activity) instanceof TimelineGroupFragment);
        assertTrue("the settings tab is kept, hidden", activity.getSupportFragmentManager().findFragmentByTag("tab_settings").isHidden());
        assertNotNull("the timeline host has a support action bar", activity.getSupportActionBar());

        assertTrue(App.handleDeepLink(activity, Uri.parse("https://localhost:8443/t/more"), false));
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExternalTabActivity.class.getName(), external.getComponent().getClassName());
        ExternalTabActivity single = Robolectric.buildActivity(ExternalTabActivity.class, external).setup().get();
        assertTrue(shown(single) instanceof SettingsFragment);
        assertEquals("more", single.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void dynamicTimelineShowsThatTimelineAloneWithUp() {
        Intent intent = new Intent(App.getContext(), TabContainerActivity.class).putExtra("TIMELINE_DYNAMIC_ID", "news");
        TabContainerActivity activity = Robolectric.buildActivity(TabContainerActivity.class, intent).setup().get();
        assertEquals(View.GONE, activity.binding.tabbar.getVisibility());
        assertTrue(shown(activity) instanceof TimelineGroupFragment);
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(activity.onSupportNavigateUp());
        assertTrue(activity.isFinishing());
    }
}
