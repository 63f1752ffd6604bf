/*
 * Shows one piece of content, either a story passed as JSON or a deep-linked URL, in a web or PDF
 * view inflated into a view stub, with an optional bottom advert and a paywall overlay.
 * onCreateView reads the arguments, picks a URL rewriter, chooses the layout and wires a delegate
 * whose onContentReady call fades the content in through showContents. For a deep link,
 * showContents looks the story up and only then configures the paywall and analytics for it.
 * onResume starts a three-second timer that marks an unlocked, unread story as read, and onPause
 * cancels it. PaywallStateUpdater and PaywallStateRunnable read the package-visible binding, story
 * and contentView fields, and onDestroy removes the auth listener, the advert and the appbar
 * listener.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentContentBinding;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.StoriesFeed;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.domain.URLRewriter;
import com.altero.pugpigbolt.net.ads.AdProvider;
import com.altero.pugpigbolt.net.paywall.PaywallManager;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.util.LoadingMaskHelper;
import com.altero.pugpigbolt.ui.views.ContentView;
import com.altero.pugpigbolt.ui.views.ContentViewDelegate;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.util.Map;

public class ContentFragment extends Fragment {

    /**
     * Argument keys read in onCreateView: STORY_JSON holds the story as JSON text, FEED_ID its
     * feed, URL an external link that takes priority over the story, and SOURCE_SCREEN the prefix
     * of the analytics screen id.
     */
    public static final String STORY_JSON = "STORY_JSON";
    public static final String FEED_ID = "FEED_ID";
    public static final String URL = "URL";
    public static final String SOURCE_SCREEN = "SOURCE_SCREEN";

    /**
     * Package-visible, like story and contentView, so PaywallStateRunnable can toggle the paywall
     * containers directly.
     */
    FragmentContentBinding binding;
    private View advertView;
    /**
     * Makes showContents act once per created view; onCreateView resets it for each new view.
     */
    private boolean hasShownContents = false;
    /**
     * Non-null only from onResume until onPause, and only while an unlocked, unread story waits to
     * be marked read.
     */
    private CountDownTimer setReadTimer;
    /**
     * Not reset in onCreateView, so trackPaywallDisplayed is called at most once per fragment
     * instance even though every onResume runs trackScreenFromStory.
     */
    private boolean hasTrackedPaywallDisplay;
    ContentView contentView;
    private LoadingMaskHelper loadingMaskHelper;

    /**
     * Stays null for a deep link until StoriesFeed.lookUp returns in showContents.
     */
    Story story = null;
    private String feedId = null;
    private String externalUrl = null;
    private String sourceScreen = null;
    /**
     * Never reset, so after the first configurePaywall every later call returns at once, even for
     * a recreated view.
     */
    private boolean hasConfiguredPaywall = false;

    public ContentFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The same instance can create its view again, and showContents must then fade in the new
        // view.
        hasShownContents = false;

        story = null;

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_content, container, false);
        binding.setTheme(App.getTheme());
        loadingMaskHelper = new LoadingMaskHelper(binding.loadingMask, App.getTheme().getContent_backgroundColour());

        String webUrl = null;
        String adUnitId = null;
        // sourceScreen is an empty string only when there are no arguments at all; arguments
        // without SOURCE_SCREEN give null, which String.format later prints as "null".
        externalUrl = getArguments() != null ? getArguments().getString(URL) : null;
        sourceScreen = getArguments() != null ? getArguments().getString(SOURCE_SCREEN) : "";

        if (!TextUtils.isEmpty(externalUrl)) {
            // Deep links go through the app-wide rewriter and are tracked under /Deeplink whatever
            // SOURCE_SCREEN said.
            webUrl = App.getURLRewriter().noxyURL(externalUrl);
            sourceScreen = "/Deeplink";
        } else {
            final String jsonString = getArguments() != null ? getArguments().getString(STORY_JSON) : null;
            story = jsonString != null ? new Story(jsonString) : null;
            feedId = getArguments() != null ? getArguments().getString(FEED_ID) : null;
            if (story != null) {
                FeedReference feedRef = null;
                // The hosting activity's feed reference is preferred, so no lookup is needed when
                // it has one.
                if (getActivity() instanceof ContentActivity) {
                    feedRef = ((ContentActivity) getActivity()).feedReference;
                }

                // The synchronous catalog lookup runs only when the activity has no feed reference
                // and the story's feed id differs from StoryManager's saved feed id.
                if (feedRef == null && feedId != null && !StoryManager.getSavedFeedId().equals(feedId)) {
                    feedRef =  App.getCatalogFeed().getFeedByFeedIdSynchronously(feedId);
                }

                // A feed's own rewriter is preferred over the app-wide one; with neither, webUrl
                // stays null and a web story logs the no-URL warning below.
                URLRewriter urlRewriter;
                if (feedRef != null) {
                    urlRewriter = feedRef.urlRewriter;
                } else {
                    urlRewriter = App.getURLRewriter();
                }

                if (urlRewriter != null) {
                    webUrl = urlRewriter.noxyURL(story.getAbsoluteUrl());
                    externalUrl = urlRewriter.sourceURL(story.getAbsoluteUrl());
                }

                adUnitId = story.getAdUnitId();
            } else {
                App.getLog().w("No story for content JSON");
            }
        }

        // A story with a PDF URL always gets the PDF layout, even though a web URL was rewritten
        // for it.
        boolean isPdf = story != null && !TextUtils.isEmpty(story.getPdfUrl());

        final int layout = isPdf ? R.layout.fragment_content_pdf : R.layout.fragment_content_web;
        final String contentUrl = isPdf ? story.getPdfUrl() : webUrl;

        // The stub's layout must be set before inflate, and the inflated root is cast to
        // ContentView, so both layouts must implement it.
        binding.contentContainer.getViewStub().setLayoutResource(layout);
        binding.contentContainer.getViewStub().inflate();
        contentView = (ContentView) binding.contentContainer.getRoot();

        ((View) contentView).setAlpha(0);
        // The content stays transparent until the view calls onContentReady, which fades it in and
        // hides the loading mask.
        contentView.setDelegate(new ContentViewDelegate() {
            @Override
            public void onContentReady() {
                showContents();
            }

            @Override
            public ContentActivity contentActivity() {
                return (ContentActivity) getActivity();
            }

            @Override
            public ContentFragment contentFragment() {
                return ContentFragment.this;
            }

            @Override
            public void showAppbar(boolean show) {
                // contentActivity gives null once the fragment is detached, and the toolbar call
                // is then skipped.
                final ContentActivity activity = contentActivity();
                if (activity != null) {
                    activity.showToolbar(show);
                }
            }
        });

        // Without a URL nothing is loaded and no appbar listener, advert or paywall is set up.
        if (!TextUtils.isEmpty(contentUrl)) {
            if (isPdf) {
                ContentActivity activity = null;
                Pair<Story, Story> spreadPages = null;
                boolean allowSpread = false;
                if (getActivity() instanceof ContentActivity) {
                    activity = (ContentActivity) getActivity();
                    spreadPages = activity.getSpreadPagesContainingPdfUrl(contentUrl);
                    allowSpread = activity.allowSpreads();
                }
                if (spreadPages != null) {
                    // Affinity comes from the first page only; a missing first page leaves it none
                    // and url1 null, which still allows a spread.
                    Story.SpreadAffinity affinity = Story.SpreadAffinity.none;
                    String url1 = null;
                    String url2 = null;

                    if (spreadPages.first != null) {
                        affinity = spreadPages.first.getSpreadAffinity();
                        url1 = spreadPages.first.getPdfUrl();
                    }

                    if (spreadPages.second != null) {
                        url2 = spreadPages.second.getPdfUrl();
                    }

                    // A first page with a URL and no spread affinity is shown on its own
                    allowSpread = allowSpread && (url1 == null || affinity != Story.SpreadAffinity.none);

                    // For example, a first page with a PDF URL and affinity none gives single-page
                    // mode even when allowSpreads() is true.
                    if (allowSpread) {
                        contentView.setSpreadContentUrls(url1, url2);
                        contentView.setSpreadStories(spreadPages.first, spreadPages.second);
                    } else {
                        // The fragment's own story and its PDF are shown alone.
                        contentView.setContentUrl(contentUrl, false);
                        contentView.setStory(story);
                    }
                }
            } else {
                // Web content passes on the story's resource-intensive flag, while a single PDF
                // page always passes false.
                contentView.setContentUrl(contentUrl, story != null && story.isResourceIntensive());
                contentView.setStory(story);
            }

            // The listener pads the advert container as the appbar moves, and onDestroy removes
            // it.
            if (getActivity() instanceof ContentActivity) {
                ((ContentActivity) getActivity()).getAppbar().addOnOffsetChangedListener(appbarOffsetChangedListener);
            }

            // No advert is requested without an ad unit id from the story, so deep links never get
            // one here.
            if (!TextUtils.isEmpty(adUnitId) && App.getAdProvider() != null) {
                Bundle targetingInfo = new Bundle();
                targetingInfo.putString("platform", "app");
                targetingInfo.putString("site", "mobile");
                targetingInfo.putString("position", "bottom_leaderboard");

                if (story != null) {
                    // Each taxonomy rule name becomes a targeting key with its array of values; a
                    // rule named like a fixed key above replaces that value in the Bundle.
                    Map<String, String[]> taxonomy = story.getTaxonomy();
                    for (String ruleName: taxonomy.keySet()) {
                        targetingInfo.putStringArray(ruleName, taxonomy.get(ruleName));
                    }
                }
                // If the ad fails, its container is hidden, so the appbar listener stops adjusting
                // its padding. An ad of an earlier view of this fragment is released first.
                if (advertView != null) App.getAdProvider().destroyAdView(advertView);
                advertView = App.getAdProvider().adViewForId(getActivity(), adUnitId, targetingInfo, contentUrl, new AdProvider.AdListener() {
                    @Override
                    public void onAdFailed() {
                        binding.advertContainer.setVisibility(View.GONE);
                    }
                });

                // The container is shown at once; onAdFailed hides it later if loading fails.
                binding.advertContainer.addView(advertView);
                binding.advertContainer.setVisibility(View.VISIBLE);
            }

            // Deep links have no story yet, so their paywall is configured from showContents after
            // the lookup.
            if (story != null) {
                configurePaywall();
            }
        } else {
            App.getLog().w("No URL for content link");
        }

        return binding.getRoot();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling means a story is not marked read if the user leaves within three seconds of
        // resuming.
        if (setReadTimer != null) {
            setReadTimer.cancel();
            setReadTimer = null;
        }

        if (contentView != null) {
            contentView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A locked story starts no timer and so is not marked read by this fragment; an
        // already-read story is skipped too.
        if (story != null && !App.getPaywallManager().isLocked(story)) {
            if (!StoryManager.hasReadStory(story)) {
                setReadTimer = new CountDownTimer(3000, 1000) {
                    public void onTick(long millisUntilFinished) {}
                    public void onFinish() {
                        StoryManager.setStoryRead(story);
                    }
                };
                setReadTimer.start();
            }
        }

        // Runs on every resume, so the screen is reported again after returning from another
        // screen; a null story is ignored.
        trackScreenFromStory(story);

        if (contentView != null) {
            contentView.onResume();
        }
    }

    @Override
    public void onDestroy() {
        // Uses the same hashCode key that configurePaywall registered the updater with.
        App.getAuth().removeOnAuthChanged(hashCode());

        if (contentView != null) {
            contentView.onDestroy();
            contentView.setDelegate(null);
        }

        // Releases the advert created in onCreateView and empties its container.
        if (advertView != null) {
            App.getAdProvider().destroyAdView(advertView);
            binding.advertContainer.removeAllViews();
            advertView = null;
        }

        if (getActivity() instanceof ContentActivity) {
            ((ContentActivity) getActivity()).getAppbar().removeOnOffsetChangedListener(appbarOffsetChangedListener);
        }

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Passes visibility straight to the content view; before onCreateView has set it the call does
     * nothing.
     */
    public void onVisibilityChanged(boolean isVisible) {
        if (contentView != null) {
            contentView.onVisibilityChanged(isVisible);
        }
    }

    /**
     * Puts the paywall over a story it locks, and the banner state, in step with the auth state:
     * the auth listener (removed in onDestroy) reapplies them on every change.
     */
    private void configurePaywall() {
        PaywallManager paywallManager = App.getPaywallManager();
        // Returns early on a second call, with no paywall manager, or before the story or binding
        // exist, so both onCreateView and the deep-link lookup can call it.
        if (hasConfiguredPaywall || paywallManager == null || story == null || binding == null) {
            return;
        }
        hasConfiguredPaywall = true;
        // commitAllowingStateLoss lets this run from the lookup callback even after state was
        // saved, at the cost of the transaction being lost if that state is restored.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.paywall_container, new PaywallFragment(story))
                .commitAllowingStateLoss();
        // The meter's banner, over a protected story that the meter still opens.
        if (paywallManager.isPaywallUnlocked(story)) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.paywall_banner_container, MeteredPaywallBannerFragment.create(story))
                    .commitAllowingStateLoss();
        }
        // The listener is registered first so later auth changes reapply visibility; the first run
        // is direct because both callers are already on the UI thread.
        PaywallStateUpdater updater = new PaywallStateUpdater(this, paywallManager);
        App.getAuth().addOnAuthChanged(hashCode(), updater);
        new PaywallStateRunnable(updater).run();
    }

    private void trackScreenFromStory(Story story) {
        if (story != null) {
            // Only stories whose feed id differs from StoryManager's saved feed id are recorded as
            // viewed in their feed.
            if (feedId != null && !StoryManager.getSavedFeedId().equals(feedId)) {
                FeedReference.updateStoryViewedInFeed(story);
            }

            // For example, sourceScreen "/Deeplink", feed "f1" and story "s9" give
            // "/Deeplink/ArticleView/f1/s9".
            String screenId = String.format("%s/ArticleView/%s/%s", sourceScreen, story.getFeedId(), story.getId());
            App.getAnalytics().setScreen(getActivity(), screenId, null, story);

            if (!hasTrackedPaywallDisplay && App.getPaywallManager().isLocked(story)) {
                App.getAnalytics().trackPaywallDisplayed(story);
                hasTrackedPaywallDisplay = true;
            }
        }
    }

    private void showContents() {
        if (!hasShownContents) {
            hasShownContents = true;

            // Only a deep link without a story looks one up, by its source URL; the result is
            // posted to the UI thread and dropped once the fragment is detached.
            if (externalUrl != null && story == null) {
                StoriesFeed.lookUp(externalUrl, new IRunnableWith<Story>() {
                    @Override
                    public void run(final Story arg) {
                        final Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A null result leaves configurePaywall and
                                    // trackScreenFromStory without effect, while setStory still
                                    // receives null.
                                    story = arg;
                                    if (contentView != null) {
                                        configurePaywall();
                                        contentView.setStory(story);
                                    }
                                    trackScreenFromStory(story);
                                }
                            });
                        }
                    }
                });
            }

            ((View) contentView).animate().alpha(1).start();
            // Both steps happen once per view because of the hasShownContents guard above.
            loadingMaskHelper.hide();
        }
    }

    /**
     * Pads the advert container's bottom by the appbar height plus its offset, which is zero or
     * negative; for a 150-pixel appbar, fully shown gives 150 and scrolled away by 150 gives 0.
     */
    private final AppBarLayout.OnOffsetChangedListener appbarOffsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
        // Starts at 0, so a first callback with offset 0 changes nothing.
        private int previousVerticalOffset = 0;

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            if (previousVerticalOffset == verticalOffset)
                return;

            // A hidden container, with no advert or a failed one, keeps its padding, but the
            // offset is still recorded.
            if (binding.advertContainer.getVisibility() == View.VISIBLE) {
                binding.advertContainer.setPadding(0, 0, 0, appBarLayout.getHeight() + verticalOffset);
            }

            previousVerticalOffset = verticalOffset;
        }
    };

    /**
     * Returns null before onCreateView has run.
     */
    public LoadingMaskHelper getLoadingMaskHelper() {
        return loadingMaskHelper;
    }
}
