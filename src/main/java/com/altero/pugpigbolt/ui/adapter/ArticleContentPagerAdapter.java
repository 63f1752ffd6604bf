/*
 * Supplies ViewPager2 with one ContentFragment per page, where a page is a (left, right) pair of
 * stories. In one mode it shows a single URL on one page. In the other it groups a story list into
 * pages with buildSpreadPages, keeping both a spread layout and a one-story-per-page layout and
 * showing the spread layout only when spreads are allowed and present. The page list drives the
 * item count, the fragment arguments and the item ids. Those ids let callers find live fragments
 * by tag and let setItems report a single page move instead of a full reload.
 */
package com.altero.pugpigbolt.ui.adapter;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.Story.SpreadAffinity;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.fragment.ContentFragment;

import java.util.ArrayList;
import java.util.List;

public class ArticleContentPagerAdapter extends FragmentStateAdapter {

    private final String sourceScreen;
    private final String feedId;
    private final String url;
    public final boolean allowSpreads;
    private final FragmentManager fragmentManager;

    /**
     * Set by buildSpreadPages once any story has an affinity other than none, even if that story
     * has no PDF. The constructor and setItems read it to decide whether pages uses the spread
     * layout.
     */
    public boolean hasSpreads = false;

    private List<Story> articles;
    /**
     * Pages actually shown. In each pair at least one side is non-null. It is the same list as
     * spreads when spreads are allowed and present.
     */
    private List<Pair<Story,Story>> pages;
    /**
     * Layout built with spreads considered. It is kept even when pages holds single pages, so
     * getFullSpreadPagesFromStory can still find a story's partner.
     */
    private List<Pair<Story,Story>> spreads;

    public ArticleContentPagerAdapter(ContentActivity contentActivity, String sourceScreen, String url){
        super(contentActivity);
        this.sourceScreen = sourceScreen;
        this.feedId = null;
        articles = null;
        this.url = url;
        allowSpreads = false;
        // URL mode: both fields point to one empty list, so getItemCount reports one page and
        // createFragment passes only the URL.
        spreads = pages = new ArrayList<>();
        fragmentManager = contentActivity.getSupportFragmentManager();
    }

    public ArticleContentPagerAdapter(ContentActivity contentActivity, String sourceScreen, String feedId, List<Story> articles, boolean allowSpreads){
        super(contentActivity);
        this.sourceScreen = sourceScreen;
        this.feedId = feedId;
        this.articles = articles;
        this.url = null;
        this.allowSpreads = allowSpreads;
        // Spreads must be built first, because that call sets hasSpreads, which the next line
        // reads.
        spreads = buildSpreadPages(true);
        pages = (hasSpreads && allowSpreads) ? spreads: buildSpreadPages(false);
        fragmentManager = contentActivity.getSupportFragmentManager();
    }

    public void setItems(List<Story> articles, int scrollIndex){

        // Taken from the old page list before articles changes, so the current page can be found
        // again in the new layout.
        Story storyOnLeft = getBestStoryForIndex(scrollIndex);
        List<Long> oldIds = pageIds();
        this.articles = articles;

        spreads = buildSpreadPages(true);
        pages = (hasSpreads && allowSpreads) ? spreads: buildSpreadPages(false);

        int newIndex = storyOnLeft != null ? getSpreadIndexOf(storyOnLeft) : -1;
        List<Long> newIds = pageIds();
        // This runs only when the page count is unchanged. It moves the old id at scrollIndex to
        // newIndex, so the check below tests whether that one move explains the new ids. A
        // non-null storyOnLeft means scrollIndex was in range of the old pages. Example: old ids
        // [A,B,C], scrollIndex 0 showing A, new ids [B,A,C]. Then newIndex is 1, the old list
        // becomes [B,A,C] and matches, so notifyItemMoved(0,1) is sent.
        if (newIndex != -1 && oldIds.size() == newIds.size()) oldIds.add(newIndex, oldIds.remove(scrollIndex));

        // Move the current story to its new page index if it changed and the move is the only change
        if (newIndex != -1 && scrollIndex != newIndex && oldIds.equals(newIds)){
            notifyItemMoved(scrollIndex, newIndex);
        } else {
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        ContentFragment fragment = new ContentFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ContentFragment.SOURCE_SCREEN, sourceScreen);
        if (url != null) {
            bundle.putString(ContentFragment.URL, url);
        }
        else {
            bundle.putString(ContentFragment.FEED_ID, feedId);
            // The single placeholder page that getItemCount reports for an empty page list gets no
            // story argument.
            if (pages.size() > 0 && position < pages.size()) {
                Pair<Story, Story> page = pages.get(position);
                // The left side is preferred. A right-only page, such as a first page placed on
                // the right, uses its right story.
                Story story = page.first != null ? page.first : page.second;
                bundle.putString(ContentFragment.STORY_JSON, story.toString());
            }
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getItemCount() {
        // Never zero: an empty page list still shows one page.
        return pages.size() > 0 ? pages.size() : 1;
    }

    public ContentFragment getFragment(int position) {
        // FragmentStateAdapter tags its fragments "f" plus the item id, which getItemId below
        // makes a hash of the page's URLs.
        return (ContentFragment) fragmentManager.findFragmentByTag("f" + getItemId(position));
    }

    public Story getBestStoryForIndex(int position) {
        if (position >= 0 && position < pages.size()) {
            Pair<Story, Story> page = pages.get(position);
            return page.first != null ? page.first : page.second;
        }
        return null;
    }

    /**
     * Scans articles in order and tests each one against both sides of the page. It returns the
     * index of the earlier of the page's stories in articles, or 0 for an out-of-range position or
     * no match.
     */
    public int spreadIndexToStoryIndex(int position) {

        if (position >= 0 && position < pages.size()){
            // A page may be a spread; either side can match
            Pair<Story, Story> p = pages.get(position);
            for (int i = 0; i < articles.size(); i++) {
                Story a = articles.get(i);
                if (p.first != null && p.first.getAbsoluteUrl().equals(a.getAbsoluteUrl()))
                    return i;
                if (p.second != null && p.second.getAbsoluteUrl().equals(a.getAbsoluteUrl()))
                    return i;
            }
        }
        return 0;
    }

    public int getSpreadIndexOf(Story story){
        return getSpreadIndexOf(story, -1);
    }

    /**
     * Returns the first page with either side matching the story by absolute URL, otherwise
     * defaultValue.
     */
    public int getSpreadIndexOf(Story story, int defaultValue){
        for (int i = 0; i < pages.size(); i++){
            Pair<Story, Story> p = pages.get(i);
            if (p.first != null && p.first.getAbsoluteUrl().equals(story.getAbsoluteUrl()))
                return i;
            if (p.second != null && p.second.getAbsoluteUrl().equals(story.getAbsoluteUrl()))
                return i;
        }
        return defaultValue;
    }

    /**
     * Searches the shown pages for the first pair with a side whose PDF URL equals url. Returns
     * null for an empty or null url or when nothing matches.
     */
    public Pair<Story,Story> getSpreadPagesContainingPdfUrl(String url){
        if (TextUtils.isEmpty(url)){
            return null;
        }

        return pages.stream().filter(pair -> {
            if (pair.first != null && pair.first.getPdfUrl().equals(url)){
                return true;
            }
            if (pair.second != null && pair.second.getPdfUrl().equals(url)){
                return true;
            }
            return false;
        }).findFirst().orElse(null);
    }

    /**
     * Works like getSpreadPagesContainingPdfUrl but searches spreads, so it returns the spread
     * pairing even when pages holds single pages.
     */
    public Pair<Story, Story> getFullSpreadPagesFromStory(Story story){
        String pdfUrl = story.getPdfUrl();

        if (TextUtils.isEmpty(pdfUrl)){
            return null;
        }

        return spreads.stream().filter(pair -> {
            if (pair.first != null && pair.first.getPdfUrl().equals(pdfUrl)){
                return true;
            }
            if (pair.second != null && pair.second.getPdfUrl().equals(pdfUrl)){
                return true;
            }
            return false;
        }).findFirst().orElse(null);
    }

    /**
     * Walks articles once. A left-affinity story, or an auto story with no waiting partner, is
     * held in pendingLeft until a later story fills the right side. If a story without spread
     * layout comes first, the waiting story is flushed as a left-only page. With considerSpreads
     * false, every story becomes its own (story, null) page. Example with PDFs and affinities
     * auto, auto, auto, left, right, none: (null,s0); s1 waits; (s1,s2); s3 waits; (s3,s4);
     * (s5,null).
     */
    private ArrayList<Pair<Story,Story>> buildSpreadPages(boolean considerSpreads){
        ArrayList<Pair<Story,Story>> pages = new ArrayList<>();
        Story pendingLeft = null;

        int index = 0;
        for(Story story : articles) {

            // Can be no spread affinity, or no PDF of that spread
            SpreadAffinity spreadAffinity = story.getSpreadAffinity();
            if (spreadAffinity != SpreadAffinity.none){
                hasSpreads = true;
            }
            // A story without a PDF is treated as none even when spreads are considered.
            // hasSpreads was already set above from the raw affinity.
            if (!considerSpreads || (considerSpreads && TextUtils.isEmpty(story.getPdfUrl()))){
                spreadAffinity = SpreadAffinity.none;
            }

            if (spreadAffinity != SpreadAffinity.none){
                if (spreadAffinity == SpreadAffinity.auto){
                    if (index == 0){
                        // First page should always start on right
                        pages.add(Pair.create(pendingLeft, story));
                    }
                    else if (pendingLeft != null){
                        pages.add(Pair.create(pendingLeft, story));
                        pendingLeft = null;
                    } else {
                        pendingLeft = story;
                    }
                }
                else if (spreadAffinity == SpreadAffinity.left){
                    // The waiting left story has no partner, so it gets a page alone before this
                    // story takes its place.
                    if (pendingLeft != null) {
                        pages.add(Pair.create(pendingLeft, null));
                    }
                    pendingLeft = story;
                }
                else if (spreadAffinity == SpreadAffinity.right){
                    // A right story with no waiting left story yields (null, story).
                    pages.add(Pair.create(pendingLeft, story));
                    pendingLeft = null;
                }
            }
            else {
                if (pendingLeft != null) {
                    pages.add(Pair.create(pendingLeft, null));
                }
                pages.add(Pair.create(story, null));
                pendingLeft = null;
            }
            index++;
        }
        // Flushes a left story still waiting at the end of the list.
        if (pendingLeft != null){
            pages.add(Pair.create(pendingLeft, null));
        }
        return pages;
    }

    @Override
    public long getItemId(int position) {
        if (pages.size() > 0 && position < pages.size()) {
            Pair<Story, Story> page = pages.get(position);
            // A page's identity is its stories' absolute and PDF URLs joined left then right and
            // hashed, with an empty side adding nothing. The same pair in a new list keeps its id,
            // so its fragment is reused.
            String pageId = (page.first != null ? (page.first.getAbsoluteUrl() + page.first.getPdfUrl()) : "") + (page.second != null ? (page.second.getAbsoluteUrl() + page.second.getPdfUrl()) : "");
            return pageId.hashCode();
        }
        // Reached only for the placeholder page or an out-of-range position.
        return super.getItemId(position);
    }

    private List<Long> pageIds() {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < pages.size(); i++) ids.add(getItemId(i));
        return ids;
    }

    @Override
    public boolean containsItem(long itemId) {
        // Loops to getItemCount, so the placeholder page's fallback id is also found.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemId(i) == itemId) return true;
        }
        return false;
    }

}
