/*
 * Wraps one story's JSON as two views: jsonStory, the entry holding content such as title, url,
 * dates and categories, and jsonAugmentedStory, the wrapper built by annotate with x-id, feedid
 * and base URLs. Getters read from one view or the other, and URL getters resolve relative values
 * against originalBaseURL from the wrapper. The constructor accepts several JSON shapes and
 * normalises them to these two views. Header and navigator styles are parsed on first use and
 * cached, so later edits to the JSON do not change them. StoriesFeed builds each wrapper with the
 * static annotate, and the instance annotate rebuilds it from the entry.
 */
package com.altero.pugpigbolt.domain;

import android.text.TextUtils;

import com.altero.pugpig.util.URLUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.ColourUtils;
import com.altero.pugpigbolt.util.JSONUtils;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Story {

    /**
     * Content fields; never null after init, since it falls back to the object passed in.
     */
    public JSONObject jsonStory;
    public JSONObject jsonAugmentedStory;
    /**
     * Null when the source JSON has no "index" key.
     */
    public Integer indexInTimeline;
    private HeaderStyle headerStyle;
    private NavigatorStyle navigatorStyle;

    public Story(String json) {
        JSONObject jsonObject = JSONUtils.parse(json);
        init(jsonObject);
    }

    public Story(JSONObject jsonObject) {
        init(jsonObject);
    }

    private void init(JSONObject jsonObject) {
        // Shapes are tried in order: {"story": wrapper}, a wrapper with "entry", a feed with
        // exactly one item in "stories", then a bare entry.
        jsonAugmentedStory = jsonObject.optJSONObject("story");

        if (jsonAugmentedStory != null) {
            jsonStory = jsonAugmentedStory.optJSONObject("entry");
        } else {
            jsonStory = jsonObject.optJSONObject("entry");
            // A bare entry with no "entry" key gets an empty wrapper, so x-id, feedid and base URL
            // getters find no value.
            jsonAugmentedStory = jsonStory != null ? jsonObject : new JSONObject();
        }

        if (jsonStory == null) {
            // A feed wrapping exactly one story is unwrapped to that story.
            JSONArray stories = jsonObject.optJSONArray("stories");
            // A feed with zero or several stories is not unwrapped and falls through to being
            // treated as the entry itself.
            if (stories != null && stories.length() == 1) {
                jsonStory = (JSONObject) stories.opt(0);
                // A single unwrapped story is used as both its own entry and its own wrapper.
                jsonAugmentedStory = jsonStory != null ? jsonStory : new JSONObject();
            }
        }

        if (jsonStory == null) {
            jsonStory = jsonObject;
        }

        // -1 is the not-set sentinel, so an explicit index of -1 is indistinguishable from a
        // missing one.
        int index = jsonObject.optInt("index", -1);
        if (index != -1) {
            indexInTimeline = index;
        }
    }

    public String getXId() {
        return JSONUtils.string(jsonAugmentedStory, "x-id");
    }

    public String getFeedId() {
        return JSONUtils.string(jsonAugmentedStory, "feedid");
    }

    private String getOriginalBaseUrl() {
        return JSONUtils.string(jsonAugmentedStory, "originalBaseURL");
    }

    public String getId() {
        return JSONUtils.string(jsonStory, "id");
    }

    public String getTitle() {
        return JSONUtils.string(jsonStory, "title");
    }

    public String getType() {
        return JSONUtils.string(jsonStory, "type");
    }

    public String getSection() {
        return JSONUtils.string(jsonStory, "section");
    }

    public String getAuthor() {
        return JSONUtils.string(jsonStory, "author");
    }

    public String getLayout() {
        return JSONUtils.string(jsonStory, "layout");
    }

    public String getOriginId() {
        return JSONUtils.string(jsonStory, "originid");
    }

    public String getLocation() {
        return JSONUtils.string(jsonStory, "location");
    }

    public String getDescription() {
        return JSONUtils.string(jsonStory, "description");
    }

    public String getSource() {
        return JSONUtils.string(jsonStory, "source");
    }

    /**
     * Missing thumbnails give an empty string rather than null; otherwise a relative value is
     * resolved against the story's originalBaseURL.
     */
    public String getThumbnailUrl() {
        String url = JSONUtils.string(jsonStory, "thumbnailurl");
        if (TextUtils.isEmpty(url)) return "";
        return URLUtils.URLWithString(url, URLUtils.URLWithString(getOriginalBaseUrl())).toString();
    }

    public String getAlternateThumbnailUrl() {
        String url = JSONUtils.string(jsonStory, "alt_thumbnail_url");
        if (TextUtils.isEmpty(url)) return "";
        return URLUtils.URLWithString(url, URLUtils.URLWithString(getOriginalBaseUrl())).toString();
    }
    /**
     * Returns the term of the first category carrying the ad-unit scheme, or null when none does.
     */
    public String getAdUnitId() {
        for (Category category : getCategories()) {
            if (category.scheme.equals("http://schema.pugpig.com/dfpadunitid")) {
                return category.term;
            }
        }
        return  null;
    }

    public Boolean isResourceIntensive() {
        return jsonStory.optBoolean("resource_intensive");
    }
    /**
     * A missing taxonomy or a non-array value throws JSONException, which ends the loop; keys
     * already added are still returned.
     */
    public Map<String, String[]> getTaxonomy() {
        Map<String, String[]> taxonomy = new HashMap<String,String[]>();

        try {
            JSONObject jsonlabels = jsonStory.getJSONObject("taxonomy");
            Iterator<String> keys = jsonlabels.keys();
            while (keys.hasNext()){
                String key = keys.next();
                ArrayList<String> values = JSONUtils.getStringArrayList(jsonlabels.getJSONArray(key) );
                taxonomy.put(key, values.toArray(new String[0]));
            }
        } catch (JSONException ignored) {}
        return taxonomy;
    }

    /**
     * Parsed once; optString gives "" when "navigator" is absent, which yields skipPageNumber
     * false.
     */
    public NavigatorStyle getNavigatorStyle() {
        if (navigatorStyle == null) {
            navigatorStyle = new NavigatorStyle(jsonStory.optString("navigator"));
        }
        return navigatorStyle;
    }


    /**
     * Matching ignores case, so "LEFT" gives left; a missing or unknown value gives none.
     */
    public SpreadAffinity getSpreadAffinity() {

        String value = JSONUtils.string(jsonStory, "spread_affinity");
        if (value == null) {
            return SpreadAffinity.none;
        }

        switch (value.toLowerCase()) {

            case "auto": return SpreadAffinity.auto;
            case "left": return SpreadAffinity.left;
            case "right": return SpreadAffinity.right;

        }

        return SpreadAffinity.none;

    }

    /**
     * Uses only the first header_style category term; null or absent terms produce a style with no
     * display and theme colours.
     */
    public HeaderStyle getHeaderStyle() {
        if (headerStyle == null) {
            String header_style = null;
            for (Category category : getCategories()) {
                if (category.scheme.equals("http://schema.pugpig.com/header_style")) {
                    header_style = category.term;
                    break;
                }
            }
            headerStyle = new HeaderStyle(header_style);
        }
        return headerStyle;
    }

    public List<Category> getCategories() {

        return Category.fromJSONArray(jsonStory.optJSONArray("categories"));

    }

    public String getUrl() {

        return JSONUtils.string(jsonStory, "url");

    }

    /**
     * Unlike the alternate and PDF getters, an empty url is not short-circuited but still passed
     * through resolution.
     */
    public String getAbsoluteUrl() {

        return URLUtils.URLWithString(getUrl(), URLUtils.URLWithString(getOriginalBaseUrl())).toString();

    }

    public String getAlternateUrl() {

        String url = JSONUtils.string(jsonStory, "alt_url");
        if (TextUtils.isEmpty(url)) return "";
        return URLUtils.URLWithString(url, URLUtils.URLWithString(getOriginalBaseUrl())).toString();

    }

    public String getPdfUrl() {

        String url = JSONUtils.string(jsonStory, "pdf_url");
        if (TextUtils.isEmpty(url)) return "";
        return resolveRelativeUrl(url);

    }

    public JSONArray pdfHotspots() {

        JSONArray array = jsonStory.optJSONArray("pdf_hotspots");
        return array != null ? array : new JSONArray();

    }

    public String resolveRelativeUrl(String relative) {

        return URLUtils.URLWithString(relative, URLUtils.URLWithString(getOriginalBaseUrl())).toString();

    }

    public String getShareUrl() {

        return JSONUtils.string(jsonStory, "shareurl");

    }

    /**
     * Each catchup item is wrapped by the same shape rules as the constructor.
     */
    private ArrayList<Story> getCatchUp() {

        ArrayList<Story> stories = new ArrayList<Story>();
        JSONArray catchup = jsonStory.optJSONArray("catchup");
        if (catchup != null) {
            for (int index = 0; index < catchup.length(); index++) {
                JSONObject jsonStory = catchup.optJSONObject(index);
                Story story = new Story(jsonStory);
                stories.add(story);
            }
        }

        return stories;

    }

    boolean isAllDay() {

        return jsonStory.optBoolean("allday");

    }

    /**
     * Dates are epoch milliseconds; 0 means the field is absent or did not parse.
     */
    long getStartDate() {

        String date = JSONUtils.string(jsonStory, "startdate");
        return parseDate(date);

    }

    long getEndDate() {

        String date = JSONUtils.string(jsonStory, "enddate");
        return parseDate(date);

    }

    public JSONObject getAugmentedStoryJsonObject() {
        return jsonAugmentedStory;
    }

    public boolean isProtected() {

        return jsonStory.optBoolean("paywall_locked");

    }

    public String meter() {

        return jsonStory.optString("meter", "default");
    }

    /**
     * Locked only when the entry is paywall_locked, auth is enabled, and the user is not
     * authorised for the wrapper's feedid; with auth disabled nothing is locked.
     */
    public boolean isLocked() {

        boolean locked = App.getAuth().isEnabled() && !App.getAuth().isAuthorisedForFeed(getFeedId());
        return isProtected() && locked;

    }

    public String getPartition() {

        return JSONUtils.string(jsonStory, "partition");

    }

    public boolean isShareable() {

        return !TextUtils.isEmpty(getShareUrl());

    }

    /**
     * Needs a title and both dates above zero, so one unparsable date disqualifies the story.
     */
    public boolean isCalendarEvent() {

        return !TextUtils.isEmpty(getTitle()) && getStartDate() > 0 && getEndDate() > 0;

    }

    /**
     * The LinkedHashSet keeps first-seen order and drops repeats, and empty items are skipped:
     * ["a","","a","b"] gives {a, b}.
     */
    public Set<String> getPrefetchURLs() {

        Set<String> result = new LinkedHashSet<>();

        JSONArray prefetch = jsonStory.optJSONArray("prefetch");
        if (prefetch != null) {
            for (int i = 0; i < prefetch.length(); ++i) {
                final String urlAsString = JSONUtils.string(prefetch, i);
                if (!TextUtils.isEmpty(urlAsString)) {
                    result.add(urlAsString);
                }
            }
        }

        return result;

    }

    @Override
    public String toString() {
        return jsonAugmentedStory.toString();
    }

    private long parseDate(String date) {

        if (date == null || date.isEmpty()) return 0;

        long interval = 0;

        try {
            // ISO_DATE_TIME needs a time part, and ZonedDateTime needs an offset or zone in the
            // text; a date-only value throws and returns 0 after a warning.
            ZonedDateTime dateTime = ZonedDateTime.parse(date, DateTimeFormatter.ISO_DATE_TIME);
            interval = dateTime.toInstant().toEpochMilli();
        } catch (Exception e) {
            App.getLog().w("Invalid date format: %s %s", e.getLocalizedMessage(), date);
        }

        return interval;

    }

    public enum SpreadAffinity {
        none,
        auto,
        left,
        right
    }

    /**
     * Parsed from a category term of the form "key:value;key:value"; keys must match exactly, as
     * only the display value is trimmed.
     */
    public static class HeaderStyle {


        private final String display;
        private final int tintColour;
        private final int backgroundColour;

        private HeaderStyle(String header_style) {

            final JSONObject properties = new JSONObject();

            if (!TextUtils.isEmpty(header_style)) {

                final String[] components = header_style.split(";");
                for (final String component : components) {
                    // Only the text between the first and second colon is kept as the value;
                    // components without a colon are ignored.
                    final String[] parts = component.split(":");
                    if (parts.length > 1) {
                        JSONUtils.put(properties, parts[0], parts[1]);
                    }
                }

            }

            final String display = properties.optString("display").trim();
            // Display is honoured only in text(...) form: " text(News) " trims to "text(News)" and
            // yields "News"; anything else leaves display null.
            this.display = !TextUtils.isEmpty(display) && display.startsWith("text(") && display.endsWith(")") ? display.substring(5, display.length() - 1) : null;

            // A colour the style does not set stays NO_COLOUR and the getters below substitute the
            // theme's toolbar colour.
            tintColour = ColourUtils.loadColour(properties, "tintcolor");
            backgroundColour = ColourUtils.loadColour(properties, "backgroundcolor");

        }

        public String getDisplay() {

            return display;

        }

        public int getTintColour() {

            // NO_COLOUR, a tint the header style does not set, means use the theme's toolbar tint
            // instead.
            return tintColour == ColourUtils.NO_COLOUR ? App.getTheme().getContent_toolbar_tintColour() : tintColour;

        }

        public int getBackgroundColour() {

            return backgroundColour == ColourUtils.NO_COLOUR ? App.getTheme().getContent_toolbar_backgroundColour() : backgroundColour;

        }

    }

    /**
     * Parsed from a comma-separated key=value list where only the presence of skip_page_number
     * matters, so "skip_page_number=false" still sets it true.
     */
    public static class NavigatorStyle {

        public final boolean skipPageNumber;

        private NavigatorStyle(String value) {

            if (TextUtils.isEmpty(value)) {

                skipPageNumber = false;

            } else {

                boolean hasAttr = false;
                final String[] components = value.split(",");
                for (final String component : components) {
                    final String[] data = component.split("=");
                    final String key = data[0];
                    if ("skip_page_number".equals(key)) {
                        hasAttr = true;
                    }
                }

                skipPageNumber = hasAttr;

            }

        }

    }

    /**
     * Builds a new wrapper. x-id takes "x-id", else "url", else "id", so {id:"1", url:"u"} gets
     * x-id "u". The feedid and base URL parameters win over any values already in the object when
     * non-empty. An existing "entry" is unwrapped rather than nested again.
     */
    public static JSONObject annotate(JSONObject object, String feedId, String originalBaseURL) {

        if (object == null) return null;

        String identifier = object.optString("id");
        String url = object.optString("url");
        String xId = object.optString("x-id");
        if (TextUtils.isEmpty(xId)) {
            if (!TextUtils.isEmpty(url)) identifier = url;
        } else {
            identifier = xId;
        }

        JSONObject entry = object.optJSONObject("entry");

        JSONObject story = new JSONObject();
        JSONUtils.put(story, "x-id", identifier);
        JSONUtils.put(story, "entry", entry != null ? entry : object);
        JSONUtils.put(story, "feedid", TextUtils.isEmpty(feedId) ? object.optString("feedid") : feedId);
        JSONUtils.put(story, "originalBaseURL", !TextUtils.isEmpty(originalBaseURL) ? originalBaseURL : object.optString("originalBaseURL"));
        // baseURL is derived from originalBaseURL through the rewriter only when a new base is
        // given; otherwise the object's own baseURL is kept.
        JSONUtils.put(story, "baseURL", !TextUtils.isEmpty(originalBaseURL) ? App.getURLRewriter().noxyURL(originalBaseURL) : object.optString("baseURL"));

        return story;

    }

    /**
     * Rebuilds the wrapper from the entry alone, so x-id is recomputed from entry fields and any
     * other keys the old wrapper held are dropped.
     */
    public void annotate(String feedId, String originalBaseURL) {

        if (jsonStory != null) {
            jsonAugmentedStory = annotate(jsonStory, feedId, originalBaseURL);
        }

    }

}
