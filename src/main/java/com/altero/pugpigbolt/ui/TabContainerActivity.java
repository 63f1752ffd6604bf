/*
 * Hosts the app's top-level fragments under one toolbar, in one of two modes that onCreate chooses
 * from the intent. In tab mode each visible config tab gets a TabLayout tab and a fragment tagged
 * "tab_" plus its name. showTab creates that fragment on first use and afterwards only hides and
 * shows it, so a visited tab keeps its state. selectedTab drives the toolbar's visibility and
 * title and the options-menu icons. In dynamic mode a single TimelineGroupFragment fills the
 * container under DYNAMIC_TAG. The static helpers take their toolbar, menu or activity as
 * arguments instead of using this activity's fields.
 */
package com.altero.pugpigbolt.ui;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Size;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityTabcontainerBinding;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.ui.fragment.SavedTimelineFragment;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;
import com.altero.pugpigbolt.ui.fragment.StorefrontFragment;
import com.altero.pugpigbolt.ui.fragment.TimelineGroupFragment;
import com.altero.pugpigbolt.ui.fragment.WebViewFragment;
import com.altero.pugpigbolt.ui.util.ActionBarHelper;
import com.altero.pugpigbolt.ui.util.GooglePlayServicesUpdateBaseActivity;
import com.altero.pugpigbolt.util.StringUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The main screen: a tab bar over the config's visible tabs, each shown by the fragment of its
 * type. Started with TIMELINE_DYNAMIC_ID or TIMELINE_DYNAMIC it shows that one timeline instead,
 * with Up navigation and no tab bar.
 */
public class TabContainerActivity extends GooglePlayServicesUpdateBaseActivity implements ActionBarHelper.AppearanceUpdater {

    /**
     * Used both as an intent extra and as the saved-state key; its value is matched against
     * CustomTab.name.
     */
    public static final String SELECTED_TAB_NAME = "TCSA_SELECTED_TAB_NAME";
    public static final String SELECTED_FEED_ID = "TCSA_SELECTED_FEED_ID";
    public static final String SELECTED_STORY_ID = "TCSA_SELECTED_STORY_ID";
    public static final String WEB_ENCODED_QUERY = "WEB_ENCODED_QUERY";
    /**
     * Either of the two dynamic extras switches onCreate into single-timeline mode; when both are
     * set, TIMELINE_DYNAMIC_ID is used.
     */
    public static final String TIMELINE_DYNAMIC_ID = "TIMELINE_DYNAMIC_ID";
    public static final String TIMELINE_DYNAMIC = "TIMELINE_DYNAMIC";
    public static final String RETAIN_CONTENT_CAROUSEL_STATE = "RETAIN_CONTENT_CAROUSEL_STATE";
    private static final String DYNAMIC_TAG = "dynamic";

    /**
     * tabs holds only the non-hidden config tabs, in config order. Its indices match the TabLayout
     * positions because both are filled in the same loop, and the tab listener relies on this.
     */
    ActivityTabcontainerBinding binding;
    final List<BoltConfig.CustomTab> tabs = new ArrayList<>();
    /**
     * Null until showTab first runs, and it stays null in dynamic mode, so the menu and the saved
     * state skip it.
     */
    private BoltConfig.CustomTab selectedTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_tabcontainer);
        binding.setTheme(App.getTheme());
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setTitle("");
        // Sets the toolbar colours from the timeline tint and the picker background; this
        // activity's override ignores the two null toolbar arguments.
        updateToolbarAppearance(null, null, App.getTheme().getTimeline_toolbar_tintColour(), App.getTheme().getTimelinepicker_backgroundColour());

        String dynamicId = getIntent().getStringExtra(TIMELINE_DYNAMIC_ID);
        String dynamic = getIntent().getStringExtra(TIMELINE_DYNAMIC);
        boolean retain = getIntent().getBooleanExtra(RETAIN_CONTENT_CAROUSEL_STATE, false);
        if (dynamicId != null || dynamic != null) {
            binding.tabbar.setVisibility(View.GONE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Only on a first creation: after a restore the fragment manager has already brought
            // back the DYNAMIC_TAG fragment, and adding again would stack a second timeline.
            if (savedInstanceState == null) {
                Fragment fragment = dynamicId != null
                        ? TimelineGroupFragment.createForFeedId(dynamicId, retain, null)
                        : TimelineGroupFragment.createDynamic(dynamic, retain, null);
                getSupportFragmentManager().beginTransaction().add(R.id.tab_container, fragment, DYNAMIC_TAG).commitNow();
            }
            // Dynamic mode stops here, so tabs stays empty and no tab listener is installed.
            return;
        }

        for (BoltConfig.CustomTab tab : App.getConfig().tabs) {
            if (!tab.hidden) tabs.add(tab);
        }
        // Saved state takes precedence over the intent, so after re-creation the tab the reader
        // last chose is kept rather than the one the activity was launched with.
        String wanted = savedInstanceState != null ? savedInstanceState.getString(SELECTED_TAB_NAME) : getIntent().getStringExtra(SELECTED_TAB_NAME);
        // Falls back to the first tab when the wanted name is null or matches no tab. For example,
        // wanted "saved" with tabs [news, saved] gives 1.
        int selected = 0;
        for (int i = 0; i < tabs.size(); i++) {
            BoltConfig.CustomTab tab = tabs.get(i);
            // Added unselected, so no selection event happens while the tabs are being built.
            binding.tabbar.addTab(binding.tabbar.newTab().setText(tabTitle(tab.name)), false);
            if (tab.name.equals(wanted)) selected = i;
        }
        // One tab needs no bar; the bar shows only for two or more tabs.
        binding.tabbar.setVisibility(tabs.size() > 1 ? View.VISIBLE : View.GONE);
        binding.tabbar.setBackgroundColor(App.getTheme().getTimelinepicker_backgroundColour());
        binding.tabbar.setTabTextColors(App.getTheme().getTimelinepicker_font_colour(), App.getTheme().getTimelinepicker_selected_font_colour());
        binding.tabbar.setSelectedTabIndicatorColor(App.getTheme().getTimelinepicker_tintColour());

        // Restored fragments lose their listener; give it back.
        for (BoltConfig.CustomTab tab : tabs) {
            // Tags depend only on the tab name, so a restored fragment is found under the same tag
            // that showTab first gave it.
            Fragment restored = getSupportFragmentManager().findFragmentByTag(tagFor(tab));
            if (restored instanceof TimelineGroupFragment) {
                ((TimelineGroupFragment) restored).setOnCreateViewListener(onCreateViewListenerFor(tab));
            }
        }

        // With no visible tabs nothing is shown and the container stays empty.
        if (!tabs.isEmpty()) {
            TabLayout.Tab tab = binding.tabbar.getTabAt(selected);
            // Selected before the listener exists, so this selection is not tracked. The intent's
            // feed, story and query reach only a fragment that showTab has to create; a restored
            // fragment ignores them.
            if (tab != null) tab.select();
            showTab(tabs.get(selected), getIntent().getStringExtra(SELECTED_FEED_ID), getIntent().getStringExtra(SELECTED_STORY_ID), getIntent().getStringExtra(WEB_ENCODED_QUERY));
        }

        binding.tabbar.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab's position indexes tabs directly, since both lists were built together.
                BoltConfig.CustomTab customTab = tabs.get(tab.getPosition());
                App.getAnalytics().trackTabBarTapped(customTab.name);
                // A tapped tab gets no feed, story or query; those come only from the launch
                // intent.
                showTab(customTab, null, null, null);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting scrolls the tab's page to the top; the storefront is scrolled only
                // once it has a view.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tagFor(tabs.get(tab.getPosition())));
                if (fragment instanceof TimelineGroupFragment) {
                    ((TimelineGroupFragment) fragment).scrollToTop();
                } else if (fragment instanceof StorefrontFragment && fragment.getView() != null) {
                    ((StorefrontFragment) fragment).scrollToTop();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved in dynamic mode or before any tab was shown.
        if (selectedTab != null) outState.putString(SELECTED_TAB_NAME, selectedTab.name);
    }

    /** Shows the tab's fragment, creating it on first use; the others are kept, hidden. */
    void showTab(BoltConfig.CustomTab tab, String feedId, String storyId, String encodedQuery) {
        // Set first, so a view listener that fires while the transaction commits compares against
        // this tab.
        selectedTab = tab;
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        for (BoltConfig.CustomTab other : tabs) {
            Fragment fragment = manager.findFragmentByTag(tagFor(other));
            // Every other existing tab fragment is hidden rather than removed, so it keeps its
            // view and state.
            if (fragment != null && other != tab) transaction.hide(fragment);
        }
        Fragment fragment = manager.findFragmentByTag(tagFor(tab));
        if (fragment == null) {
            fragment = createTabFragment(tab, feedId, storyId, encodedQuery, onCreateViewListenerFor(tab));
            // A tab type with no fragment adds nothing; the container then shows no fragment for
            // it, but the tab still gets its toolbar settings.
            if (fragment != null) transaction.add(R.id.tab_container, fragment, tagFor(tab));
        } else {
            transaction.show(fragment);
        }
        // commitNow attaches the fragment before applyTabToolbar looks it up by tag to decide who
        // sets the title.
        transaction.commitNow();
        applyTabToolbar(tab);
    }

    private Runnable onCreateViewListenerFor(BoltConfig.CustomTab tab) {
        // The identity check stops a tab that is no longer selected from changing the toolbar when
        // its view is created late.
        return () -> { if (tab == selectedTab) applyTabToolbar(tab); };
    }

    /** A timeline tab's toolbar shows its feed's title (TimelineGroupFragment sets it); any other tab's its own title. */
    private void applyTabToolbar(BoltConfig.CustomTab tab) {
        binding.toolbar.setVisibility(tab.toolbarHidden ? View.GONE : View.VISIBLE);
        if (!(getSupportFragmentManager().findFragmentByTag(tagFor(tab)) instanceof TimelineGroupFragment)) {
            applyDynamicActionBar(tabTitle(tab.name), null);
        }
        // Rebuilds the options menu so that onCreateOptionsMenu adds the icons of the new tab.
        invalidateOptionsMenu();
    }

    private static String tagFor(BoltConfig.CustomTab tab) {
        // Tabs with equal names map to the same tag, and so to the same fragment.
        return "tab_" + tab.name;
    }

    static String tabTitle(String name) {
        // Looks up the localised string "tab_" plus the name; for example, "news" with no such
        // string gives "news".
        String title = StringUtils.getNamedLocalisableString("tab_" + name);
        return TextUtils.isEmpty(title) ? name : title;
    }

    /** The fragment that shows a tab of the given type, or null for a type that has none. */
    public static @Nullable Fragment createTabFragment(BoltConfig.CustomTab tab, @Nullable String feedId, @Nullable String storyId, @Nullable String encodedQuery, @Nullable Runnable onCreateViewListener) {
        // Feed and story ids reach only timeline and storefront tabs, and the encoded query only
        // webview tabs. Only the two timeline types receive the view listener.
        switch (tab.type) {
            case timeline:
                return TimelineGroupFragment.create(tab.name, feedId, storyId, false, onCreateViewListener);
            case saved_timeline:
                return SavedTimelineFragment.create(tab.name, null, onCreateViewListener);
            case storefront:
                // A storefront gets a new empty map along with the tab's parameters.
                return StorefrontFragment.create(tab.name, feedId, new HashMap<>(), tab.parameters);
            case webview:
                return WebViewFragment.create(tab.name, encodedQuery);
            case settings:
                return SettingsFragment.create(tab.name);
            default:
                return null;
        }
    }

    static void addToolbarIcons(Menu menu, @Nullable BoltConfig.CustomTab tab) {
        if (tab == null) return;
        for (BoltConfig.CustomTab.ToolbarIcon icon : tab.toolbarIcons) {
            // Items are added without ids; onToolbarIconTapped matches them back by their
            // localised title.
            menu.add(Menu.NONE, Menu.NONE, Menu.NONE, tabTitle(icon.name)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    /** Tracks a tapped toolbar icon; a url icon opens the link its tab's parameters give under its name. */
    static boolean onToolbarIconTapped(android.app.Activity activity, @Nullable BoltConfig.CustomTab tab, MenuItem item) {
        if (tab == null) return false;
        for (BoltConfig.CustomTab.ToolbarIcon icon : tab.toolbarIcons) {
            // Matched by title, so when two icons share a localised title the first one in the
            // list handles the tap.
            if (tabTitle(icon.name).contentEquals(item.getTitle())) {
                App.getAnalytics().trackToolbarIconTapped(icon.name);
                // optString gives an empty string when the parameter is missing, and the isEmpty
                // check then skips opening anything.
                String url = tab.parameters.optString(icon.name);
                if (icon.type == BoltConfig.CustomTab.ToolbarIcon.Type.url && !TextUtils.isEmpty(url)) {
                    App.handleDeepLink(activity, Uri.parse(url), false);
                }
                // Any matched icon counts as handled, whether or not it opened a link.
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        addToolbarIcons(menu, selectedTab);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that match no icon fall through to the superclass.
        return onToolbarIconTapped(this, selectedTab, item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void updateToolbarAppearance(Object toolbar, Object actionBar, int tintColour, int colour) {
        // The toolbar arguments are ignored; this activity always styles its own bound toolbar.
        applyToolbarAppearance(binding.toolbar, tintColour, colour);
    }

    @Override
    public void applyDynamicActionBar(String title, @Nullable String logoUrl) {
        applyDynamicActionBar(binding.toolbar, title, logoUrl);
    }

    static void applyToolbarAppearance(Toolbar toolbar, int tintColour, int colour) {
        toolbar.setBackgroundColor(colour);
        toolbar.setTitleTextColor(tintColour);
        // Each icon is tinted only if present, since a toolbar without Up or overflow has no such
        // drawable.
        if (toolbar.getNavigationIcon() != null) toolbar.getNavigationIcon().setTint(tintColour);
        if (toolbar.getOverflowIcon() != null) toolbar.getOverflowIcon().setTint(tintColour);
    }

    /** The feed's logo replaces its title once it has loaded; without a logo the title shows. */
    static void applyDynamicActionBar(Toolbar toolbar, String title, @Nullable String logoUrl) {
        toolbar.setTitle(title);
        // The logo is cleared first, so an earlier logo is removed when the new title has no logo
        // or its logo fails to load.
        toolbar.setLogo(null);
        if (!TextUtils.isEmpty(logoUrl) && BoltBundle.activeBundle != null) {
            // The logo is requested at half the toolbar's height and four times that width. For
            // example, a 112 px toolbar gives 224 by 56. Before layout, when the height is still
            // 0, 64 is used.
            int height = toolbar.getHeight() > 0 ? toolbar.getHeight() / 2 : 64;
            // The result is posted to the toolbar to reach the UI thread; a null drawable leaves
            // the title showing.
            BoltBundle.activeBundle.getBitmapDrawable(logoUrl, new Size(height * 4, height), drawable -> toolbar.post(() -> {
                if (drawable != null) {
                    toolbar.setTitle("");
                    toolbar.setLogo(drawable);
                }
            }));
        }
    }
}
