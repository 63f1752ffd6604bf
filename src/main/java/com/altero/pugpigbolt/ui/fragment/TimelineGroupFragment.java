package com.altero.pugpigbolt.ui.fragment;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentTimelinegroupBinding;
import com.altero.pugpigbolt.domain.FeedFailure;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.FeedResult;
import com.altero.pugpigbolt.ui.adapter.TimelinePagerAdapter;
import com.altero.pugpigbolt.ui.util.ActionBarHelper;
import com.altero.pugpigbolt.ui.util.LoadingMaskHelper;
import com.altero.pugpigbolt.ui.views.LoadingErrorViewHelper;
import com.altero.pugpigbolt.ui.views.ViewPager2SwipeCallback;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This fragment manages a group of feeds and displays them in a
 * selectable view pager. Selection is made from the items in the tabbar or
 * the user can just swipe left and right.
 */
public class TimelineGroupFragment extends Fragment {

    private static final String GROUP = "TIMELINE_GROUP";
    private static final String DYNAMIC = "TIMELINE_DYNAMIC";
    private static final String DYNAMIC_FEED_ID = "TIMELINE_FEEDID";
    private static final String STATE_SELECTED_FEED_ID = "TGF_SELECTED_FEEDID";
    private static final String STATE_SELECTED_STORY_ID = "TGF_SELECTED_STORY_ID";
    private static final String RETAIN_CAROUSEL_STATE = "RETAIN_CAROUSEL_STATE";
    private FragmentTimelinegroupBinding binding;
    private LoadingMaskHelper loadingMaskHelper;
    private LoadingErrorViewHelper errorViewHelper;

    private List<FeedReference> activeFeeds = new ArrayList<>();

    private String group;
    private String dynamicFeedId;

    private ViewPager2SwipeCallback pageChangedListener;
    private Runnable onCreateViewListener;

    private boolean ignorePageChangedListener;
    private boolean shouldRetainCarouselState = false;
    private int orientation = Configuration.ORIENTATION_UNDEFINED;

    public TimelineGroupFragment() {
    }

    /**
     * The feed and story ids are stored under the selection keys. onCreateView reads the feed id
     * to preselect its tab, and the pager gets both as the launch pair.
     */
    public static TimelineGroupFragment create(String group, String firstFeedId, String firstStoryId, boolean shouldRetainCarouselState, Runnable onCreateViewListener) {
        Bundle args = new Bundle();
        TimelineGroupFragment fragment = new TimelineGroupFragment();
        args.putString(GROUP, group);
        args.putString(STATE_SELECTED_FEED_ID, firstFeedId);
        args.putString(STATE_SELECTED_STORY_ID, firstStoryId);
        args.putBoolean(RETAIN_CAROUSEL_STATE, shouldRetainCarouselState);
        fragment.setArguments(args);
        fragment.setOnCreateViewListener(onCreateViewListener);

        return fragment;
    }

    public static TimelineGroupFragment createDynamic(String json, boolean shouldRetainCarouselState, Runnable onCreateViewListener) {
        Bundle args = new Bundle();
        TimelineGroupFragment fragment = new TimelineGroupFragment();
        args.putString(DYNAMIC, json);
        args.putBoolean(RETAIN_CAROUSEL_STATE, shouldRetainCarouselState);
        fragment.setArguments(args);
        fragment.setOnCreateViewListener(onCreateViewListener);
        return fragment;
    }

    public static TimelineGroupFragment createForFeedId(String feedId, boolean shouldRetainCarouselState, Runnable onCreateViewListener) {
        Bundle args = new Bundle();
        TimelineGroupFragment fragment = new TimelineGroupFragment();
        args.putString(DYNAMIC_FEED_ID, feedId);
        args.putBoolean(RETAIN_CAROUSEL_STATE, shouldRetainCarouselState);
        fragment.setArguments(args);
        fragment.setOnCreateViewListener(onCreateViewListener);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_timelinegroup, container, false);
        binding.setTheme(App.getTheme());
        orientation = requireActivity().getResources().getConfiguration().orientation;

        // The listener runs before any arguments are read or views are set up.
        if (onCreateViewListener != null) {
            onCreateViewListener.run();
        }

        // Saved state takes priority over the creation arguments. Both can be null, in which case
        // every value below falls back to an empty group or null.
        Bundle inState = savedInstanceState != null ? savedInstanceState : getArguments();
        String dynamicJson;

        group = inState != null ? inState.getString(GROUP) : "";
        // The group is used to build the preference key, so null is turned into "" to keep the key
        // stable.
        if (group == null) {
            group = "";
        }

        // The launch feed is read only from the arguments, never from saved state. It is written
        // to preferences before restorePersistentState reads them back, so the feed asked for at
        // creation wins over any stored selection.
        String initialFeedId = getArguments() != null ? getArguments().getString(STATE_SELECTED_FEED_ID) : null;
        if (initialFeedId != null) {
            setActiveFeedForGroup(group, initialFeedId);
        }

        dynamicJson = inState != null ? inState.getString(DYNAMIC) : null;
        dynamicFeedId = inState != null ? inState.getString(DYNAMIC_FEED_ID) : null;
        shouldRetainCarouselState = (inState != null && inState.getBoolean(RETAIN_CAROUSEL_STATE));

        loadingMaskHelper = new LoadingMaskHelper(
            binding.loadingMask,
            App.getTheme().getTimeline_backgroundColour()
        );

        errorViewHelper = new LoadingErrorViewHelper(binding.timelinegroupError);
        errorViewHelper.title.setText(StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_title));
        errorViewHelper.title.setTextColor(App.getTheme().getTimeline_error_intro_text_colour());
        errorViewHelper.message.setTextColor(App.getTheme().getTimeline_error_description_text_colour());
        errorViewHelper.retryButton.setText(StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_retry));
        errorViewHelper.retryButton.setTextColor(App.getTheme().getTimeline_error_retry_button_tint_colour());
        errorViewHelper.retryButton.setBackgroundTintList(ColorStateList.valueOf(
            App.getTheme().getTimeline_error_retry_button_background_colour()));
        errorViewHelper.retryButton.setOnClickListener(view -> {
            // The retry reloads the whole catalog. The observer then either rebuilds the pager or
            // shows the error again.
            showLoadingMask();
            App.getCatalogFeed().update();
        });

        showLoadingMask();

        if (dynamicJson != null) {
            // Dynamic JSON feeds are built once, here. Only the catalog path observes updates, and
            // it replaces the feeds each time the catalog state changes.
            setActiveFeeds(FeedReference.feedFromString(App.getConfig().timeLinesURL, dynamicJson));
        } else {
            App.getCatalogFeed().getState().observe(getViewLifecycleOwner(), catalogState -> {
                // A single dynamic feed id is filtered to authorised feeds only. Otherwise the
                // group's authorised feeds are used, in their configured order.
                FeedResult result = dynamicFeedId != null
                        ? catalogState.filteredById(dynamicFeedId).filteredByAuthorisedFeeds()
                        : catalogState.filteredAuthorisedOrderedFeedsForGroup(group);
                result.fold(feeds -> {
                    setActiveFeeds(new ArrayList<>(feeds));
                    return null;
                }, failure -> {
                    // On failure, the app-wide theme is applied with an empty title, since no feed
                    // is available to theme from.
                    applyFeedTheme(null);
                    showError(failure);
                    return null;
                });
            });
        }

        return binding.getRoot();
    }

    private void setActiveFeeds(ArrayList<FeedReference> feeds) {
        if (!activeFeeds.isEmpty()) {
            // Save the current tab before the feed list is replaced, so a catalog refresh keeps
            // the feed the reader was on. On first load there is no pager or tab yet, so the save
            // is skipped.
            savePersistentState();
        }

        activeFeeds = feeds;
        binding.timelinegroupError.setVisibility(View.GONE);
        configureTimelinePager(feeds, group);
        configureTabBar();

        // Select the correct view pager page based on
        // what was configured in preferences or
        // just revert to the first one.
        restorePersistentState();

        // Remove the loading mask.
        loadingMaskHelper.hide();
        errorViewHelper.hide();
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no loading mask and a selected tab,
        // scroll the tabbar to that tab again.
        if (loadingMaskHelper == null) {

            // Scrolling back to the selected tab only happens when loadingMaskHelper is null. The
            // scroll is posted so it runs after layout.
            int position = binding.tabbar.getSelectedTabPosition();
            if (position != -1) {
                final TabLayout.Tab tab = binding.tabbar.getTabAt(position);
                if (tab != null) {
                    binding.tabbar.post(new Runnable() {
                        @Override
                        public void run() {
                            binding.tabbar.setScrollPosition(tab.getPosition(), 0, true);
                        }
                    });
                }
            }
        }
    }

    /** Shown again after another tab, the toolbar takes back the shown feed's title and theme. */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        int position = binding.viewpager.getCurrentItem();
        if (!hidden && position < activeFeeds.size()) {
            applyFeedTheme(activeFeeds.get(position));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        savePersistentState();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Destroy the loading mask.
        if (loadingMaskHelper != null) {
            loadingMaskHelper.destroy();
            loadingMaskHelper = null;
        }

        // The pager callback is removed so it is not left registered past this fragment.
        if (pageChangedListener != null) {
            binding.viewpager.unregisterOnPageChangeCallback(pageChangedListener);
        }
    }

    // ---------------------------------------------------------

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The group, dynamic json and feed id are read back from the saved state on recreation.
        if (getArguments() != null) outState.putAll(getArguments());
        savePersistentState();
    }

    /**
     * Scroll to the start of the list.
     */
    public void scrollToTop() {

        final TimelinePagerAdapter timelinePagerAdapter = (TimelinePagerAdapter)binding.viewpager.getAdapter();
        TimelineFragment fragment = timelinePagerAdapter != null ? timelinePagerAdapter.getFragment(binding.viewpager.getCurrentItem()) : null;

        if (fragment != null) {
            fragment.scrollToTop();
        }
    }

    /**
     * Determine if the current list is scrolled to the top.
     */
    public boolean isScrolledToTop() {

        final TimelinePagerAdapter timelinePagerAdapter = (TimelinePagerAdapter)binding.viewpager.getAdapter();
        TimelineFragment fragment = timelinePagerAdapter != null ? timelinePagerAdapter.getFragment(binding.viewpager.getCurrentItem()) : null;

        // This is false when there is no adapter or no fragment for the current page.
        return fragment != null && (fragment.getScrollYPosition() == 0);
    }

    // ---------------------------------------------------------

    /**
     * Sets the current page of the view pager
     */
    public void goToPage(int position) {
        RecyclerView.Adapter adapter = binding.viewpager.getAdapter();
        // Out-of-range positions and a pager without an adapter are ignored.
        if (adapter != null && adapter.getItemCount() > position && position >= 0) {
            binding.viewpager.setCurrentItem(position);
        }
    }

    /**
     * Sets the feed that is currently active when going back to
     * a group.
     */
    public static void setActiveFeedForGroup(String group, String feedId) {
        // The key is per group. For example, group "news" is stored under
        // "TGF_SELECTED_FEEDID_news", so each group remembers its own feed.
        App.getSharedPreferences().edit()
            .putString(STATE_SELECTED_FEED_ID + "_" + group, feedId)
            .apply();
    }

    /**
     * Save data about this view so it can be
     * restored later.
     */
    private void savePersistentState() {
        // When no tab is selected, "" is stored as the feed id. The next restore will not match ""
        // and will fall back to the first tab.
        int position = binding.tabbar.getSelectedTabPosition();
        String activeFeedId = position != -1 ? ((TimelinePagerAdapter)binding.viewpager.getAdapter()).getFeedId(position) : "";
        setActiveFeedForGroup(group, activeFeedId);
    }

    /**
     * Restore some data and has to be called after
     * things have been setup!
     */
    private void restorePersistentState() {
        String activeFeedId = App.getSharedPreferences().getString(STATE_SELECTED_FEED_ID + "_" + group, null);
        // indexOfFeedId may give a position with no tab. getTabAt then returns null, and the first
        // tab is used instead, so an unknown or missing stored id selects page 0.
        int position = ((TimelinePagerAdapter)binding.viewpager.getAdapter()).indexOfFeedId(activeFeedId);
        TabLayout.Tab tab = binding.tabbar.getTabAt(position) != null
                ? binding.tabbar.getTabAt(position)
                : binding.tabbar.getTabAt(0);

        if (tab != null) {

            // If the tab is supposed to be selected then
            // re-apply the selected feeds theme otherwise
            // the theme belongs to a different feed to the
            // selected tab.
            if (binding.tabbar.getSelectedTabPosition() == tab.getPosition()) {
                applyFeedTheme(activeFeeds.get(tab.getPosition()));
            }

            selectTabWithoutAnalyticsEvent(tab, false);

            // Scroll the tabbar to the selected tab in a post.
            // Scrolling is posted because the tab bar may not have been laid out yet when the tabs
            // were just rebuilt.
            binding.tabbar.post(() -> binding.tabbar.setScrollPosition(tab.getPosition(), 0, true));
        }
    }

    /**
     * Show the loading mask and hide any error.
     */
    private void showLoadingMask() {
        loadingMaskHelper.show();
        errorViewHelper.hide();
    }

    /**
     * Show an error to the person!
     */
    private void showError(FeedFailure failure) {
        errorViewHelper.message.setText(failure.getMessage());
        // There is no retry for NO_AUTHORISED_FEEDS, since reloading the catalog would give the
        // same result. INVISIBLE keeps the button's space so the layout does not shift.
        errorViewHelper.retryButton.setVisibility(failure.getType() == FeedFailure.Type.NO_AUTHORISED_FEEDS ? View.INVISIBLE : View.VISIBLE);
        errorViewHelper.fadeIn();
        loadingMaskHelper.hide();
    }

    /**
     * Prepare the pager with the correct feed
     * data. This will handle the case where it has
     * already been set up previously so the data
     * can be updated.
     */
    private void configureTimelinePager(ArrayList<FeedReference> feeds, String group) {

        // If an adapter already exists then
        // just update it instead of creating
        // a new one.
        final TimelinePagerAdapter adapter = binding.viewpager.getAdapter() instanceof TimelinePagerAdapter
                ? (TimelinePagerAdapter)binding.viewpager.getAdapter()
                : null;

        // The launch story is passed on only when the adapter is first built and both ids are
        // present. Later refreshes reuse the adapter through setFeeds.
        if (adapter == null) {
            String feedId = getArguments() != null ? getArguments().getString(STATE_SELECTED_FEED_ID) : null;
            String storyId = getArguments() != null ? getArguments().getString(STATE_SELECTED_STORY_ID) : null;
            Pair<String,String> launchIds = (feedId != null && storyId != null) ? new Pair<>(feedId, storyId) : null;

            TimelinePagerAdapter pagerAdapter = new TimelinePagerAdapter(this, feeds, group, launchIds, shouldRetainCarouselState);
            binding.viewpager.setAdapter(pagerAdapter);
        } else {
            adapter.setFeeds(feeds);
        }

        // Pre-create the pages that are next to the current one.
        binding.viewpager.setOffscreenPageLimit(1);

        // Disable pager swipe if there is only one.
        binding.viewpager.setUserInputEnabled(feeds.size() != 1);

        // Listen for differences between when the view pager
        // scrolls that were not initiated by the tabs then
        // update the tabbar appearance to indicate
        // the correct tab is selected.
        if (pageChangedListener != null) {
            binding.viewpager.unregisterOnPageChangeCallback(pageChangedListener);
        }

        pageChangedListener = new ViewPager2SwipeCallback() {
            @Override
            public void onPageSwipeLeft(int from, int to) {
                // The feeds captured here are the list this callback was built for, and it is
                // replaced on every reconfigure. Positions index that same list.
                FeedReference fromFeed = feeds.get(from);
                FeedReference toFeed = feeds.get(to);

                String fromScreenName = TimelineFragment.getAnalyticsScreenName(TimelineGroupFragment.this.group, fromFeed.identifier);
                String toScreenName = TimelineFragment.getAnalyticsScreenName(TimelineGroupFragment.this.group, toFeed.identifier);

                App.getAnalytics().trackSwipeForward(
                        fromScreenName,
                        toScreenName,
                        fromFeed.identifier,
                        null,
                        null
                );
            }

            @Override
            public void onPageSwipeRight(int from, int to) {
                FeedReference fromFeed = feeds.get(from);
                FeedReference toFeed = feeds.get(to);

                String fromScreenName = TimelineFragment.getAnalyticsScreenName(TimelineGroupFragment.this.group, fromFeed.identifier);
                String toScreenName = TimelineFragment.getAnalyticsScreenName(TimelineGroupFragment.this.group, toFeed.identifier);

                App.getAnalytics().trackSwipeBackward(
                        fromScreenName,
                        toScreenName,
                        fromFeed.identifier,
                        null,
                        null
                );
            }

            @Override
            public void onPageSelected(int position) {

                // Ignore when there is a configuration change
                // rebuilding the fragment because it is only
                // used for restoring the state after rotation.
                if (ignorePageChangedListener) {
                    return;
                }

                super.onPageSelected(position);
                applyFeedTheme(feeds.get(position));
                // The tab is only reselected when it differs, so a tab tap, which already moved
                // the pager, is not processed twice.
                if (binding.tabbar.getSelectedTabPosition() != position) {
                    selectTabWithoutAnalyticsEvent(binding.tabbar.getTabAt(position), true);
                }
            }
        };
        binding.viewpager.registerOnPageChangeCallback(pageChangedListener);
    }

    // ---------------------------------------------------------

    /**
     * Build one text tab per page of the pager.
     */
    private void configureTabBar() {

        // Tabs are rebuilt from scratch on every feed update, so that their count and order match
        // the adapter pages.
        binding.tabbar.removeAllTabs();

        // Clean any existing listener
        binding.tabbar.removeOnTabSelectedListener(onTabSelectedListener);

        // Configure the picker.
        binding.tabbar.setSelectedTabIndicatorHeight(App.getTheme().getTimelinepicker_selected_lineheight());

        // Add tabs
        TimelinePagerAdapter adapter = (TimelinePagerAdapter)binding.viewpager.getAdapter();
        // Hidden feeds still get a tab, hidden below, so that tab positions stay equal to pager
        // positions.
        final int num = adapter.getItemCount();

        for (int i = 0; i < num; ++i) {
            TabLayout.Tab tab = binding.tabbar.newTab();
            TextView textView = new TextView(App.getContext());

            textView.setText(adapter.getPageTitle(i));
            textView.setMaxLines(1);
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setGravity(4);

            tab.setCustomView(textView);
            // The feed's own theme colours the tab text. It falls back to the app theme inside
            // updateTab when the feed has none.
            updateTab(tab, tab.isSelected(), activeFeeds.get(i).getTheme());

            // Hide the tabs the adapter marks as hidden.
            if (adapter.isHidden(i)) {
                tab.view.setVisibility(View.GONE);
            }

            binding.tabbar.addTab(tab);
        }

        // Determine if the tab bar is visible
        // on not since it is only required when
        // there is more than one item!
        if (activeFeeds.size() > 1) {
            binding.tabbar.setVisibility(View.VISIBLE);
            ((AppCompatActivity)getActivity()).getSupportActionBar().setElevation(0);
        } else {
            binding.tabbar.setVisibility(View.GONE);
            ((AppCompatActivity)getActivity()).getSupportActionBar().setElevation(getResources().getDimension(R.dimen.toolbar_elevation));
        }

        // Update tab selection.
        binding.tabbar.addOnTabSelectedListener(onTabSelectedListener);
    }

    /**
     * Select a specific tab but without generating an analytics
     * event which is not required for a tab selection which is
     * not initiated by the user.
     */
    private void selectTabWithoutAnalyticsEvent(TabLayout.Tab tab, boolean smoothScroll) {
        // The listener is detached so that select() does not reach onTabSelected and log a picker
        // tap. This also suppresses onTabUnselected, so the old tab is restyled by hand just
        // below.
        binding.tabbar.removeOnTabSelectedListener(onTabSelectedListener);
        int position = binding.tabbar.getSelectedTabPosition();
        if (position != -1) {
            TabLayout.Tab oldSelected = binding.tabbar.getTabAt(position);
            if (oldSelected != null) {
                updateTab(oldSelected, false);
            }
        }

        tab.select();
        selectTab(tab, smoothScroll);
        // The listener must be reattached on every path, or later user taps would be neither
        // tracked nor paged.
        binding.tabbar.addOnTabSelectedListener(onTabSelectedListener);
    }

    private void selectTab(TabLayout.Tab tab, boolean smoothScroll) {
        updateTab(tab, true);
        binding.viewpager.setCurrentItem(tab.getPosition(), smoothScroll);
    }

    private void updateTab(TabLayout.Tab tab, boolean selected) {
        int position = tab.getPosition();
        // A tab outside the current feed list gets a null theme, which makes updateTab use the
        // app-wide picker colours.
        updateTab(tab, selected, activeFeeds.size() > 0 && position < activeFeeds.size() ? activeFeeds.get(position).getTheme() : null);
    }

    /**
     * Update the icon tint and text style of a feed tab,
     * using the feed theme colours when one is given.
     */
    private void updateTab(TabLayout.Tab tab, boolean selected, FeedReference.FeedTheme theme) {

        Drawable icon = tab.getIcon();
        if (icon != null) {
            icon.clearColorFilter();

            if (selected) {
                icon.setColorFilter(App.getTheme().getTimeline_tabbar_selectedTintColour(), PorterDuff.Mode.SRC_ATOP);
            } else {
                icon.setColorFilter(App.getTheme().getTimeline_tabbar_tintColour(), PorterDuff.Mode.SRC_ATOP);
            }
        }

        TextView textView = tab.getCustomView() != null ? (TextView) tab.getCustomView() : null;
        if (textView != null) {
            if (selected) {
                textView.setTextColor((theme != null)
                        ? theme.getTimelinepicker_selected_font_colour()
                        : App.getTheme().getTimelinepicker_selected_font_colour());
                textView.setTypeface(App.getTheme().getTimelinepicker_selected_font());
                App.getTheme().timelinepicker_selected_fontstyle.transform(textView);
                App.getTheme().timelinepicker_selected_fontstyle.apply(textView, 14);
            } else {
                textView.setTextColor((theme != null)
                        ? theme.getTimelinepicker_font_colour()
                        : App.getTheme().getTimelinepicker_font_colour());
                textView.setTypeface(App.getTheme().getTimelinepicker_font());
                App.getTheme().timelinepicker_fontstyle.transform(textView);
                App.getTheme().timelinepicker_fontstyle.apply(textView, 14);
            }
        }
    }

    /**
     * Apply the theme of a feed to the tabbar and toolbar,
     * or the app theme when there is no feed.
     */
    private void applyFeedTheme(FeedReference feedReference) {

        FeedReference.FeedTheme theme = feedReference != null ? feedReference.getTheme() : null;

        // For a feed, the status bar takes the feed's toolbar background. Without a feed, it takes
        // the app's picker background.
        int statusBarColour = (feedReference != null)
                ? theme.getToolbarBackgroundColour()
                : App.getTheme().getTimelinepicker_backgroundColour();

        int actionBarTintColour = (feedReference != null)
                ? theme.getToolbarTintColour()
                : App.getTheme().getTimeline_toolbar_tintColour();

        int tabsBackgroundColour = (feedReference != null)
                ? theme.getTimelinePickerBackgroundColour()
                : App.getTheme().getTimelinepicker_backgroundColour();

        int tabsTintColour = (feedReference != null)
                ? theme.getTimelinepicker_tintColour()
                : App.getTheme().getTimelinepicker_tintColour();

        int tabsTextColour = (feedReference != null)
                ? theme.getTimelinepicker_font_colour()
                : App.getTheme().getTimelinepicker_font_colour();

        int selectedTabsTextColour = (feedReference != null)
                ? theme.getTimelinepicker_selected_font_colour()
                : App.getTheme().getTimelinepicker_selected_font_colour();

        // The logo is only taken from a feed theme that has a logo URL. Otherwise null is passed,
        // along with an empty title when there is no feed.
        String logoUrl = (theme != null)
                && (theme.toolbarLogoImageUrl != null)
                ? theme.toolbarLogoImageUrl.toExternalForm()
                : null;

        String title = feedReference != null
                ? feedReference.title
                : "";

        // Now update the style everywhere!
        binding.tabbar.setTabTextColors(tabsTextColour, selectedTabsTextColour);
        binding.tabbar.setSelectedTabIndicatorColor(tabsTintColour);
        binding.tabbar.setBackgroundColor(tabsBackgroundColour);

        Activity activity = getActivity();
        // Toolbar and status bar theming only happen when the host activity implements
        // AppearanceUpdater, and while this tab is shown (onHiddenChanged applies them when it is
        // shown again). Otherwise only the tab bar is coloured.
        if (activity instanceof ActionBarHelper.AppearanceUpdater && !isHidden()) {
            ThemeUtils.themeStatusBar(activity.getWindow(), statusBarColour);
            ((ActionBarHelper.AppearanceUpdater)activity).updateToolbarAppearance(null, null, actionBarTintColour, statusBarColour);
            ((ActionBarHelper.AppearanceUpdater)activity).applyDynamicActionBar(title, logoUrl);
        }
    }

    // ---------------------------------------------------------

    public void setOnCreateViewListener(Runnable listener) {
        onCreateViewListener = listener;
    }

    private TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // The current page is read before selectTab moves the pager, so this still holds the
            // index of the page being left.
            int previousItemIndex = binding.viewpager.getCurrentItem();
            selectTab(tab, true);

            TimelinePagerAdapter adapter =(TimelinePagerAdapter) binding.viewpager.getAdapter();
            String feedId = adapter.getFeedId(tab.getPosition());
            // For example, group "news" and feed "f1" give "/t/news/f1".
            String currentScreen = String.format(Locale.US, "/t/%s/%s", group, feedId);

            String previousFeedId = adapter.getFeedId(previousItemIndex);
            String previousScreen = String.format(Locale.US, "/t/%s/%s", group, previousFeedId);

            App.getAnalytics().trackTimelinePickerTapped(currentScreen, feedId, previousScreen, previousFeedId);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            updateTab(tab, false);
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // Tapping the selected tab again scrolls its timeline to the top.
            scrollToTop();
        }
    };

    /**
     * Restore the pager and tab position after a rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only interested if the orientation has changed.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;

            // Move the pager away and back again without
            // reacting to the page changes.
            int position = binding.viewpager.getCurrentItem();
            // The pager is moved to page 0 and back without animation so it lays out again for the
            // new orientation. The flag stops onPageSelected from re-theming or reselecting tabs
            // for the temporary page 0.
            ignorePageChangedListener = true;
            binding.viewpager.setCurrentItem(0, false);
            binding.viewpager.setCurrentItem(position, false);
            ignorePageChangedListener = false;

            // Saving and then restoring reselects the same feed's tab and scrolls the tab bar back
            // to it after rotation; before the pager has feeds there is no tab to keep.
            if (binding.viewpager.getAdapter() != null) {
                savePersistentState();
                restorePersistentState();
            }
        }
    }
}
