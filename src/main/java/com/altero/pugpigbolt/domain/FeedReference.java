package com.altero.pugpigbolt.domain;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.ColourUtils;
import com.altero.pugpigbolt.util.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One catalog entry: a timeline or an edition. The catalog is {"timelines": [entry, ...]}, an
 * entry {"id", "url" (its stories feed, relative to the catalog), "title", "cost" ("free", "paid"
 * or "sample"), "collection_type", "draft", "hidden", "store_identifiers" {"googleplay", "amazon"},
 * "categories" [{"scheme", "term"}], "groups" (the timeline tabs that show it; all when absent),
 * "timeline_sets" (the timeline-set options it belongs to; shown whatever the selection when
 * absent), "theme" {FeedTheme keys}}.
 */
public class FeedReference
{
    /**
     * SharedPreferences key; renaming it loses the stored viewed feeds.
     */
    private static final String VIEWED_FEEDS_KEY = "com.altero.pugpigbolt.domain.FeedReference.viewedFeeds";

    /** The selected timeline-set options, as of the last refreshSettingsFeedOrder. */
    private static volatile Set<String> selectedTimelineSets;

    public final String identifier;
    public final URL url;
    public final URLRewriter urlRewriter;
    @NonNull public final String title;
    @NonNull public final String cost;
    public final String collectionType;
    public final boolean isDraft;
    @NonNull public final Map<String, String> storeIdentifiers = new HashMap<>();
    public final JSONObject rawEntry;
    private final FeedTheme theme;

    private FeedReference(URL base, JSONObject entry)
    {
        rawEntry = entry;
        identifier = JSONUtils.string(entry, "id");
        // A relative url resolves against the catalog's URL; feedsFromArray drops an entry whose
        // URL comes out null.
        url = URLUtils.URLWithString(JSONUtils.string(entry, "url"), base);
        urlRewriter = App.getURLRewriter();
        title = JSONUtils.string(entry, "title");
        cost = JSONUtils.string(entry, "cost");
        collectionType = JSONUtils.string(entry, "collection_type");
        isDraft = entry.optBoolean("draft");
        JSONObject stores = entry.optJSONObject("store_identifiers");
        if (stores != null)
            for (Iterator<String> keys = stores.keys(); keys.hasNext(); ) {
                String store = keys.next();
                storeIdentifiers.put(store, JSONUtils.string(stores, store));
            }
        // A missing theme object gives a theme that falls back to the app theme for every colour.
        theme = new FeedTheme(entry.optJSONObject("theme"), base);
    }

    /** The catalog's entries that have an id and a stories-feed URL. */
    public static List<FeedReference> feedsFromJSON(URL base, JSONObject catalog)
    {
        return feedsFromArray(base, catalog.optJSONArray("timelines"));
    }

    /** Feeds from JSON text: a catalog, an array of entries or one entry. */
    public static ArrayList<FeedReference> feedFromString(URL base, String json)
    {
        JSONObject object = JSONUtils.parse(json);
        // A "timelines" key marks a catalog even when its value is not an array, which then yields
        // no feeds.
        if (object.has("timelines"))
            return feedsFromArray(base, object.optJSONArray("timelines"));
        // An empty object falls through, and the text is parsed as an array instead.
        if (object.length() > 0)
            return feedsFromArray(base, new JSONArray().put(object));
        return feedsFromArray(base, JSONUtils.parseArray(json));
    }

    private static ArrayList<FeedReference> feedsFromArray(URL base, @Nullable JSONArray entries)
    {
        ArrayList<FeedReference> feeds = new ArrayList<>();
        if (entries != null)
            for (int i = 0; i < entries.length(); ++i) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry == null) continue;
                FeedReference feed = new FeedReference(base, entry);
                // Entries without an id or a URL are dropped, so every returned feed has both.
                if (!feed.identifier.isEmpty() && feed.url != null)
                    feeds.add(feed);
            }
        return feeds;
    }

    /** Takes in the user's timeline-set choice, for the group filter of the feeds. */
    public static void refreshSettingsFeedOrder()
    {
        // A copy, so the filter changes only at the next refresh.
        selectedTimelineSets = new HashSet<>(App.getTimelineSets());
    }

    public static boolean hasViewedFeed(String feedId)
    {
        return UserDefaults.settings.getStringSet(VIEWED_FEEDS_KEY, Collections.emptySet()).contains(feedId);
    }

    public static synchronized void setFeedViewed(String feedId)
    {
        // A new set is written because the instance that getStringSet returns must not be
        // modified. synchronized keeps two concurrent calls from each writing a set without the
        // other's id.
        Set<String> viewed = new HashSet<>(UserDefaults.settings.getStringSet(VIEWED_FEEDS_KEY, Collections.emptySet()));
        if (viewed.add(feedId))
            UserDefaults.settings.edit().putStringSet(VIEWED_FEEDS_KEY, viewed).apply();
    }

    /** Opening one of its stories counts as viewing the feed. */
    public static void updateStoryViewedInFeed(Story story)
    {
        String feedId = story.getFeedId();
        // A story with a null or empty feed id marks nothing.
        if (feedId != null && !feedId.isEmpty())
            setFeedViewed(feedId);
    }

    public boolean isHidden()
    {
        return rawEntry.optBoolean("hidden");
    }

    /** Paid and sample feeds are unlocked by a subscription; free ones need none. */
    public boolean hasSubscriptions()
    {
        // An empty cost counts as free, and the comparison ignores case.
        return !cost.isEmpty() && !"free".equalsIgnoreCase(cost);
    }

    @Nullable
    public Category categoryWithScheme(String scheme)
    {
        // The categories are parsed again on each call; the first one with the scheme wins.
        for (Category category : Category.fromJSONArray(rawEntry.optJSONArray("categories")))
            if (category.scheme.equals(scheme))
                return category;
        return null;
    }

    /** Whether every filter key has that value in the entry (or, for an array, among its values). */
    public boolean matchesFilter(Map<String, String> filter)
    {
        for (Map.Entry<String, String> condition : filter.entrySet()) {
            // A missing key never matches, and an empty filter matches every entry. Non-array
            // values are compared as text, so a JSON true matches "true". For example, {"groups":
            // "news"} matches an entry whose groups array holds "news".
            Object value = rawEntry.opt(condition.getKey());
            boolean matches = value instanceof JSONArray
                    ? JSONUtils.getStringArrayList((JSONArray) value).contains(condition.getValue())
                    : value != null && String.valueOf(value).equals(condition.getValue());
            if (!matches)
                return false;
        }
        return true;
    }

    /** Free and sample feeds are open to all; a paid one to those it is sold to, unless sign-in is off. */
    boolean isAuthorised()
    {
        // Auth is consulted only for paid feeds; "sample" passes without it.
        return !"paid".equalsIgnoreCase(cost) || !App.getAuth().isEnabled() || App.getAuth().isAuthorisedForFeed(identifier);
    }

    /** Whether the timeline tab of that name shows this feed, given the user's timeline sets. */
    boolean isInGroup(String group)
    {
        JSONArray groups = rawEntry.optJSONArray("groups");
        // Absent groups means every tab; an empty groups array means no tab.
        if (groups != null && !JSONUtils.getStringArrayList(groups).contains(group))
            return false;
        JSONArray sets = rawEntry.optJSONArray("timeline_sets");
        if (sets == null)
            return true;
        // Loads the user's selection on first use.
        if (selectedTimelineSets == null)
            refreshSettingsFeedOrder();
        // Shown if any of its sets is selected; an empty selection hides every entry that lists
        // sets.
        return !Collections.disjoint(JSONUtils.getStringArrayList(sets), selectedTimelineSets);
    }

    @NonNull
    public FeedTheme getTheme()
    {
        return theme;
    }

    @NonNull
    @Override
    public String toString()
    {
        return identifier;
    }

    /** A feed's own toolbar and picker colours, each falling back to the app theme's. */
    public static class FeedTheme
    {
        private final int toolbarBackgroundColour, toolbarTintColour, pickerBackgroundColour, pickerTintColour, pickerFontColour, pickerSelectedFontColour;
        @Nullable public final URL toolbarLogoImageUrl;

        FeedTheme(@Nullable JSONObject json, URL base)
        {
            // An absent theme is read as {}, so every colour is NO_COLOUR.
            if (json == null) json = new JSONObject();
            toolbarBackgroundColour = ColourUtils.loadColour(json, "toolbar_background_colour");
            toolbarTintColour = ColourUtils.loadColour(json, "toolbar_tint_colour");
            pickerBackgroundColour = ColourUtils.loadColour(json, "timelinepicker_background_colour");
            pickerTintColour = ColourUtils.loadColour(json, "timelinepicker_tint_colour");
            pickerFontColour = ColourUtils.loadColour(json, "timelinepicker_font_colour");
            pickerSelectedFontColour = ColourUtils.loadColour(json, "timelinepicker_selected_font_colour");
            String logo = JSONUtils.string(json, "toolbar_logo_image_url");
            // An empty value means no logo; a relative one resolves against the catalog's URL.
            toolbarLogoImageUrl = logo.isEmpty() ? null : URLUtils.URLWithString(logo, base);
        }

        /**
         * NO_COLOUR means the feed set nothing. The fallbacks read App.getTheme() on each call, so
         * they follow the current app theme.
         */
        private static int or(int colour, int fallback)
        {
            return colour == ColourUtils.NO_COLOUR ? fallback : colour;
        }

        public int getToolbarBackgroundColour()
        {
            return or(toolbarBackgroundColour, App.getTheme().getTimelinepicker_backgroundColour());
        }

        public int getToolbarTintColour()
        {
            return or(toolbarTintColour, App.getTheme().getTimeline_toolbar_tintColour());
        }

        public int getTimelinePickerBackgroundColour()
        {
            return or(pickerBackgroundColour, App.getTheme().getTimelinepicker_backgroundColour());
        }

        public int getTimelinepicker_tintColour()
        {
            return or(pickerTintColour, App.getTheme().getTimelinepicker_tintColour());
        }

        public int getTimelinepicker_font_colour()
        {
            return or(pickerFontColour, App.getTheme().getTimelinepicker_font_colour());
        }

        public int getTimelinepicker_selected_font_colour()
        {
            return or(pickerSelectedFontColour, App.getTheme().getTimelinepicker_selected_font_colour());
        }
    }
}
