/*
 * Feeds ViewPager2 with one FeedTimelineFragment per feed reference, with item ids derived from
 * each feed's identifier and URL. A story anchor, a (feed identifier, story identifier) pair, is
 * handed to the first fragment created for the matching feed and then dropped. Position-based
 * lookups return titles, feed ids, hidden state and live fragments found by the "f" plus item id
 * tag.
 */
package com.altero.pugpigbolt.ui.adapter;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.ui.fragment.FeedTimelineFragment;

import java.util.ArrayList;

public class TimelinePagerAdapter extends FragmentStateAdapter {

    /**
     * Longest title getPageTitle returns, ellipsis included.
     */
    private final static int maxTitleLength = 30;

    private final FragmentManager fragmentManager;

    private ArrayList<FeedReference> feeds = new ArrayList<>();
    private final boolean retainCarouselState;
    /**
     * Cleared by createFragment once it has been used, so later fragments for that feed are
     * created without an anchor.
     */
    private Pair<String,String> storyAnchor;
    private final String timelineGroup;

    public TimelinePagerAdapter(@NonNull Fragment fragment,
                                ArrayList<FeedReference> feeds,
                                String timelineGroup,
                                Pair<String,String> storyAnchor,
                                boolean retainCarouselState) {
        super(fragment);
        fragmentManager = fragment.getChildFragmentManager();
        this.feeds = feeds;
        this.timelineGroup = timelineGroup;
        this.storyAnchor = storyAnchor;
        this.retainCarouselState = retainCarouselState;
    }

    @Override
    public int getItemCount() {
        return feeds.size();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        FeedReference feed = feeds.get(position);

        String anchoredStoryId = null;
        // A feed without an identifier never receives the anchor.
        if (storyAnchor != null && feed.identifier != null ){
            if (feed.identifier.equals(storyAnchor.first)){
                anchoredStoryId = storyAnchor.second;
                // The anchor is only applied once
                storyAnchor = null;
            }
        }

        return FeedTimelineFragment.create(feed, anchoredStoryId, timelineGroup, retainCarouselState);
    }

    @Nullable
    public CharSequence getPageTitle(int position) {
        if (position >= 0 && position < feeds.size()) {
            FeedReference feed = feeds.get(position);
            String ret = feed.title;
            if (feed.isDraft) ret= "[Draft] " + feed.title;
            // Titles over 30 characters are cut to their first 29, trimmed and given an ellipsis,
            // so the result is at most 30 characters. The draft prefix counts toward the limit.
            // Example: a 40-character title becomes 29 characters plus the ellipsis.
            return ret.length() > maxTitleLength ? ret.substring(0, maxTitleLength - 1).trim() + "\u2026" : ret;
        }

        return null;
    }

    public String getFeedId(int position) {
        String ret = null;

        if (position >= 0 && position < feeds.size()) {
            ret = feeds.get(position).identifier;
        }

        return ret;
    }

    /**
     * Out-of-range positions report hidden.
     */
    public Boolean isHidden(int position) {
        if (position >= 0 && position < feeds.size()) {
            return feeds.get(position).isHidden();
        }

        return true;
    }

    /**
     * Returns the position of the first feed whose non-null identifier equals feedId, or -1. A
     * null feedId matches nothing.
     */
    public int indexOfFeedId(String feedId) {
        return feeds.stream()
                .filter(f -> f.identifier != null && f.identifier.equals(feedId))
                .findFirst()
                .map(f -> feeds.indexOf(f))
                .orElse(-1);
    }

    /**
     * Assigns the given list without copying it and rebinds every page.
     */
    public void setFeeds(ArrayList<FeedReference> feeds) {
        this.feeds = feeds;
        notifyDataSetChanged();
    }

    public FeedTimelineFragment getFragment(int position) {
        // Depends on the adapter's "f" plus item id tag; getItemId below makes the id from the feed.
        return (FeedTimelineFragment)fragmentManager.findFragmentByTag("f" + getItemId(position));
    }

    @Override
    public long getItemId(int position) {
        // A fragment is kept across setFeeds only while its position still holds the same feed.
        if (position >= 0 && position < feeds.size()) {
            FeedReference feed = feeds.get(position);
            // Example: identifier "news" and URL "/feed" hash the string "news/feed". A null
            // identifier contributes the text "null".
            return (feed.identifier + feed.url).hashCode();
        }
        return super.getItemId(position);
    }

    @Override
    public boolean containsItem(long itemId) {
        // The base adapter uses this to decide which fragments to keep, so it must agree with
        // getItemId for every position.
        for (int i = 0; i < feeds.size(); i++) {
            if (getItemId(i) == itemId) return true;
        }
        return false;
    }


}
