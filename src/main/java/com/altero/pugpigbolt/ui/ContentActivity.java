/*
 * Pages through stories in a ViewPager2, either the single URL of a deep link or the stories of a
 * fetched feed opened at a given story. onCreate themes the toolbar, reads the extras and, for a
 * feed, starts an asynchronous fetch. showStories then installs the adapter and the start page and
 * rebuilds the menu. Each page change goes through onPageShown, which tracks the swipe direction,
 * hands visibility from the old fragment to the new one, moves an open scrubber and records the
 * reading position. adapter stays null until a link or feed has been set up, so the public
 * accessors check it before use.
 */
package com.altero.pugpigbolt.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;

import androidx.databinding.DataBindingUtil;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityContentBinding;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.StoriesFeed;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.ui.adapter.ArticleContentPagerAdapter;
import com.altero.pugpigbolt.ui.fragment.ContentFragment;
import com.altero.pugpigbolt.ui.fragment.ScrubberFragment;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Story pager. With DEEP_LINK it shows that one URL; with FEED_ID it shows the feed's stories,
 * starting at the story of JSON, and offers the page scrubber.
 */
public class ContentActivity extends BaseActivity {

    /**
     * Intent extra keys. DEEP_LINK takes precedence over FEED_ID. JSON holds one story's JSON and
     * is used only to find the start page. SOURCE_SCREEN is passed on to the adapter.
     */
    public static final String DEEP_LINK = "DEEP_LINK";
    public static final String SOURCE_SCREEN = "SOURCE_SCREEN";
    public static final String FEED_ID = "FEED_ID";
    public static final String JSON = "JSON";
    /**
     * The scrubber dialog is shown under this tag, so onPageShown can find an open one and keep it
     * in step with the pager.
     */
    private static final String SCRUBBER_TAG = "scrubber";

    /** The feed being paged; null for a deep link and for the saved feed. */
    public FeedReference feedReference;

    ActivityContentBinding binding;
    ArticleContentPagerAdapter adapter;
    private String feedId;
    private String sourceScreen;
    private List<Story> stories = new ArrayList<>();
    /**
     * Stays -1 until the first page is shown, so that page tracks no swipe and hides no previous
     * fragment.
     */
    private int currentPosition = -1;
    /**
     * Fixed from the orientation at creation and passed to the feed adapter; allowSpreads()
     * reports the adapter's own flag instead.
     */
    private boolean spreadsAllowed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_content);
        binding.setTheme(App.getTheme());
        setSupportActionBar(binding.toolbar);
        // The title is cleared, so only the Up arrow and the menu items show in the content
        // toolbar.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        int toolbarColour = App.getTheme().getContent_toolbar_backgroundColour();
        int tintColour = App.getTheme().getContent_toolbar_tintColour();
        TabContainerActivity.applyToolbarAppearance(binding.toolbar, tintColour, toolbarColour);
        ThemeUtils.themeStatusBar(getWindow(), toolbarColour);
        binding.getRoot().setBackgroundColor(App.getTheme().getContent_backgroundColour());

        String deepLink = getIntent().getStringExtra(DEEP_LINK);
        sourceScreen = getIntent().getStringExtra(SOURCE_SCREEN);
        feedId = getIntent().getStringExtra(FEED_ID);
        final String json = getIntent().getStringExtra(JSON);
        // Facing pages only in landscape, where two pages fit side by side.
        spreadsAllowed = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Registered before any adapter exists; onPageShown ignores callbacks while adapter is
        // null.
        binding.pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                onPageShown(position);
            }
        });

        // A deep link gets an adapter built from just the link and leaves stories empty. The
        // scrubber item and navigateToUrl are therefore never available for it.
        if (!TextUtils.isEmpty(deepLink)) {
            adapter = new ArticleContentPagerAdapter(this, sourceScreen, deepLink);
            binding.pager.setAdapter(adapter);
        } else if (feedId != null) {
            // The saved feed is not looked up in the catalog, so feedReference stays null for it.
            // That also turns off storing the reading position and using the feed's own URL
            // rewriter.
            if (!StoryManager.getSavedFeedId().equals(feedId) && App.getCatalogFeed() != null) {
                feedReference = App.getCatalogFeed().getFeedByFeedIdSynchronously(feedId);
            }
            // The result is posted to the UI thread and dropped once the activity is finishing or
            // destroyed, so no adapter is set on a dead screen.
            StoriesFeed.fetch(feedId, response -> runOnUiThread(() -> {
                if (!isFinishing() && !isDestroyed()) showStories(response.getArticles(), json);
            }));
        } else {
            App.getLog().w("ContentActivity opened with neither a link nor a feed");
            finish();
        }
    }

    /**
     * Replaces the whole adapter rather than updating it. The start page is the adapter's spread
     * index for the story in json, searched from 0; without json it is page 0.
     * invalidateOptionsMenu is needed because the scrubber item depends on stories.size(), which
     * changes here.
     */
    void showStories(List<Story> articles, String json) {
        stories = articles;
        adapter = new ArticleContentPagerAdapter(this, sourceScreen, feedId, articles, spreadsAllowed);
        binding.pager.setAdapter(adapter);
        int start = json != null ? adapter.getSpreadIndexOf(new Story(json), 0) : 0;
        binding.pager.setCurrentItem(start, false);
        invalidateOptionsMenu();
    }

    /**
     * Repeated calls for the current position do nothing. For the first page (currentPosition -1)
     * no swipe is tracked; after that, 3 to 4 tracks forward and 4 to 3 tracks backward, each with
     * the story that best represents the new page.
     */
    private void onPageShown(int position) {
        if (adapter == null || position == currentPosition) return;
        Story story = adapter.getBestStoryForIndex(position);
        if (currentPosition != -1 && story != null) {
            if (position > currentPosition) App.getAnalytics().trackSwipeForward(story);
            else App.getAnalytics().trackSwipeBackward(story);
        }
        // A position may have no fragment yet, so either side of the visibility hand-off is
        // skipped when getFragment returns null.
        ContentFragment previous = currentPosition != -1 ? adapter.getFragment(currentPosition) : null;
        if (previous != null) previous.onVisibilityChanged(false);
        ContentFragment current = adapter.getFragment(position);
        if (current != null) current.onVisibilityChanged(true);
        currentPosition = position;

        if (story != null) {
            // Only a scrubber that is already open, found by its tag, is moved to follow the
            // pager.
            ScrubberFragment scrubber = (ScrubberFragment) getSupportFragmentManager().findFragmentByTag(SCRUBBER_TAG);
            if (scrubber != null) scrubber.setCurrentPosition(story);
            // Remembered so an edition opened again resumes at this story.
            if (feedReference != null && !TextUtils.isEmpty(story.getAbsoluteUrl())) {
                // A story without a partition stores an empty string rather than null.
                App.getEditionLibrary().setEditionUserState(feedId, story.getAbsoluteUrl(), story.getPartition() != null ? story.getPartition() : "");
            }
        }
    }

    public void showToolbar(boolean show) {
        binding.appbar.setExpanded(show, true);
    }

    public AppBarLayout getAppbar() {
        return binding.appbar;
    }

    /**
     * Both accessors answer null or false until an adapter exists.
     */
    public Pair<Story, Story> getSpreadPagesContainingPdfUrl(String url) {
        return adapter != null ? adapter.getSpreadPagesContainingPdfUrl(url) : null;
    }

    public boolean allowSpreads() {
        return adapter != null && adapter.allowSpreads;
    }

    /** True when the link is a story of this feed, which is then paged to instead of loaded. */
    public boolean navigateToUrl(String url) {
        // Returns false before any feed has loaded. The link matches a story if it equals the
        // story's absolute URL either as given or after the feed's URL rewriter maps it back to
        // its source URL. The app-wide rewriter is used when the feed has none, and the link stays
        // unchanged when neither exists.
        if (adapter == null || stories.isEmpty() || TextUtils.isEmpty(url)) return false;
        String source = feedReference != null && feedReference.urlRewriter != null
                ? feedReference.urlRewriter.sourceURL(url)
                : App.getURLRewriter() != null ? App.getURLRewriter().sourceURL(url) : url;
        for (Story story : stories) {
            String storyUrl = story.getAbsoluteUrl();
            if (!TextUtils.isEmpty(storyUrl) && (storyUrl.equals(url) || storyUrl.equals(source))) {
                int index = adapter.getSpreadIndexOf(story);
                // -1 means the adapter has no page for the story. The page already on screen also
                // returns false, so the caller handles the link itself.
                if (index == -1 || index == binding.pager.getCurrentItem()) return false;
                binding.pager.setCurrentItem(index, true);
                return true;
            }
        }
        return false;
    }

    /**
     * The scrubber gets the full story list and the index of the current page's story. That story
     * is looked up by URL because the adapter may hold a different object. Math.max turns a
     * not-found -1 into 0.
     */
    void openScrubber() {
        ScrubberFragment scrubber = new ScrubberFragment();
        Story current = adapter.getBestStoryForIndex(binding.pager.getCurrentItem());
        scrubber.setItems(stories, Math.max(0, current != null ? stories.indexOf(findStory(current)) : 0));
        scrubber.setEventListener(new ScrubberFragment.EventListener() {
            @Override
            public void onSelected(Story story, int index) {
                App.getAnalytics().trackScrubberItemSelected(story, index);
                // Jumps without animation; a story with no page (-1) leaves the pager where it is.
                int page = adapter.getSpreadIndexOf(story);
                if (page != -1) binding.pager.setCurrentItem(page, false);
            }

            @Override
            public void onOpen() {
                App.getAnalytics().trackScrubberOpen(feedId);
            }

            @Override
            public void onClose() {
                App.getAnalytics().trackScrubberClose(feedId);
            }
        });
        scrubber.show(getSupportFragmentManager(), SCRUBBER_TAG);
    }

    /**
     * Compares absolute URLs with TextUtils.equals, so nulls on either side are allowed; the first
     * match wins.
     */
    private Story findStory(Story story) {
        for (Story s : stories) {
            if (TextUtils.equals(s.getAbsoluteUrl(), story.getAbsoluteUrl())) return s;
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The scrubber is offered only with at least two stories, so never for a deep link or
        // before the feed arrives.
        if (stories.size() > 1) {
            menu.add(Menu.NONE, R.id.content_scrubber, Menu.NONE, StringUtils.getLocalisableString(R.string.content_scrubber))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.content_scrubber) {
            openScrubber();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
