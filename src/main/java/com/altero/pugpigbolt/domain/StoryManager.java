/*
 * Keeps the app's record of which stories have been read and which are saved. Each record lives in
 * a static in-memory cache that is loaded from its own text store on first use and written back in
 * full on every change. Read stories are (feed id, story id) pairs. Saved stories are an ordered
 * JSON array of augmented story objects, newest first, matched by their "x-id". Changes send a
 * local broadcast so listeners can refresh, and saves and unsaves are also reported to analytics.
 */
package com.altero.pugpigbolt.domain;

import android.text.TextUtils;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.io.TextStore;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoryManager {

    private static final TextStore readTextStore = App.INSTANCE.getTextStore("read.json");
    /**
     * Null means not loaded yet. Pair compares both members by value, so a freshly built pair
     * finds an entry already in the set.
     */
    private static Set<Pair<String, String>> read = null;

    private static void initRead() {
        read = new HashSet<>();
        String contents = readTextStore.read();
        JSONArray storiesRead;
        // A missing or empty store gives an empty set rather than a parse of empty text.
        if (!TextUtils.isEmpty(contents)) {
            storiesRead = JSONUtils.parseArray(contents);
        } else {
            storiesRead = new JSONArray();
        }
        for (int i=0;i<storiesRead.length();i++) {
            JSONArray readItem = JSONUtils.getJSONArray(storiesRead, i);
            // Only two-element entries are kept: ["feedA","s1"] becomes the pair (feedA, s1),
            // while ["s1"] or a longer entry is dropped.
            if (readItem.length()==2)
                read.add(new Pair<String, String>(JSONUtils.string(readItem,0), JSONUtils.string(readItem,1)));
        }
    }

    public static void setStoryRead(Story story) {
        if(read == null) {
            initRead();
        }

        // Marking a story that is already read leaves the set unchanged, but the store is still
        // rewritten and the broadcast still sent.
        read.add(new Pair<String, String>(story.getFeedId(), story.getId()));
        readTextStore.write(getReadArrayString());
        AppBroadcastReceiver.sendBroadcast(LocalBroadcastManager.getInstance(App.getContext()), AppBroadcastReceiver.Action.StoryMarkedRead, null);
    }

    public static boolean hasReadStory(Story story) {
        if(read == null) {
            initRead();
        }
        return read.contains(new Pair<String, String>(story.getFeedId(), story.getId()));
    }

    /**
     * The result has the same shape initRead parses, e.g. [["feedA","s1"],["feedB","s7"]]. Because
     * a HashSet is iterated, the order of entries can differ between calls.
     */
    public static String getReadArrayString() {
        if (read==null)
            initRead();
        JSONArray stories = new JSONArray();
        for (Pair<String, String> item : read) {
            JSONArray composite = new JSONArray();
            composite.put(item.first);
            composite.put(item.second);
            stories.put(composite);
        }
        return stories.toString();
    }

    /* Saved */

    private static final String SAVED_FEED_ID = "x-pugpigbolt-saved";

    /**
     * This id is the analytics feed id for saves and unsaves of stories that carry no feed id of
     * their own.
     */
    public static String getSavedFeedId() {
        return SAVED_FEED_ID;
    }

    private static final TextStore savedTextStore = App.INSTANCE.getTextStore("timelines/SavedTimeline.json");

    /**
     * Null until initSaved runs. Index 0 is the most recently saved story.
     */
    private static JSONArray savedStories = null;

    public static void addToSaved(Story story) {
        addToSaved (story, null);
    }

    /**
     * A story whose "x-id" is already in the list is ignored, with no write, broadcast, callback
     * or analytics. The completion gets the story's "entry" object only for a new save, before the
     * insert and write.
     */
    public static void addToSaved(Story story, final IRunnableWith<JSONObject> completion) {
        if (savedStories==null)
            initSaved();

        JSONObject augmented = story.getAugmentedStoryJsonObject();

        if (augmented != null) {
            if (getSavedStoryIndex(savedStories, augmented.optString("x-id", "")) < 0) {
                if (completion!=null)
                    completion.run(augmented.optJSONObject("entry"));

                // Inserting at index 0 keeps the list newest first, and the whole array is
                // rewritten to the store.
                JSONUtils.insert( savedStories,  JSONUtils.parse(augmented.toString()), 0);
                savedTextStore.write(savedStories.toString());

                // The broadcast goes out only once the app is ready; the stored list is updated
                // either way.
                if (App.isReady()) {
                    AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.SavedTimelineUpdated, null);
                }

                String feedId = TextUtils.isEmpty(story.getFeedId()) ? getSavedFeedId() : story.getFeedId();
                App.getAnalytics().trackSave(feedId, story, story.indexInTimeline);
            }
        }
    }

    public static void removeFromSaved(Story story) {
        if (savedStories==null)
            initSaved();

        JSONObject augmented = story.getAugmentedStoryJsonObject();
        if (augmented!=null) {
            // The index found here, the story's position before removal, is what trackUnsave
            // reports.
            int idx = getSavedStoryIndex(savedStories, augmented.optString("x-id", ""));
            if (idx >= 0) {
                savedStories.remove(idx);
                savedTextStore.write(savedStories.toString());

                if (App.isReady()) {
                    AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.SavedTimelineUpdated, null);
                }

                String feedId = TextUtils.isEmpty(story.getFeedId()) ? getSavedFeedId() : story.getFeedId();
                App.getAnalytics().trackUnsave(feedId, story, idx);
            }
        }
    }

    public static boolean isSaved(String key) {
        if (savedStories==null)
            initSaved();

        return getSavedStoryIndex(savedStories, key) >= 0;
    }

    private static JSONArray getSavedStories() {
        if (savedStories==null)
            initSaved();
        return savedStories;
    }

    /**
     * Each raw saved object is passed through Story.annotate before being returned; the cached
     * array itself is not changed.
     */
    public static JSONArray getMarkedUpSavedStories() {
        JSONArray rawSavedStories = getSavedStories();
        JSONArray ret = new JSONArray();
        for (int i=0;i<rawSavedStories.length(); i++) {
            ret.put(Story.annotate((JSONObject)rawSavedStories.opt(i), null, null));
        }
        return ret;
    }

    /**
     * Produces [feedId, id] pairs in saved order, the same shape getReadArrayString uses for read
     * stories. Each Story is built from the saved object's JSON text.
     */
    public static JSONArray getSavedStoriesForTimelineBridge() {
        JSONArray rawSavedStories = getSavedStories();
        JSONArray ret = new JSONArray();
        for (int i=0;i<rawSavedStories.length(); i++) {
            Story story = new Story(rawSavedStories.optString(i));
            JSONArray itemStoryKey = new JSONArray();
            itemStoryKey.put(story.getFeedId());
            itemStoryKey.put(story.getId());
            ret.put(itemStoryKey);
        }
        return ret;
    }

    /**
     * The store may hold either a bare array or an object wrapping the array under "saved", e.g.
     * {"saved":[...]}. When parsing as an array yields no entries, the text is parsed again as an
     * object.
     */
    private static void initSaved() {
        String cache;
        JSONArray saved;

        cache = savedTextStore.read();
        saved = JSONUtils.parseArray(cache);

        if (saved.length() == 0) {
            JSONObject rawStories = JSONUtils.parse(cache);
            JSONArray jsonArray = rawStories.optJSONArray("saved");
            if (jsonArray != null) {
                saved = jsonArray;
            }
        }

        // Base URLs are recomputed on every load, so cached stories point at the current rewritten
        // address rather than the one stored with them.
        saved = refreshBaseUrls(saved);
        savedStories = saved;
    }

    /**
     * Returns the first story whose "x-id" equals the key, or -1. A null key, or a list with no
     * match, gives -1.
     */
    private static int getSavedStoryIndex(JSONArray stories, String key) {
        if (key != null) {
            for (int i=0;i<stories.length();i++) {
                JSONObject candidate = stories.optJSONObject(i);
                if (candidate != null) {
                    if (candidate.optString("x-id", "").equals(key))
                        return i;
                }
            }
        }
        return -1;
    }

    /**
     * For each story with a non-empty "originalBaseURL", "baseURL" is overwritten with that URL
     * after it passes through the app's URL rewriter. Other stories are left as they are, and the
     * same array is returned.
     */
    private static JSONArray refreshBaseUrls(JSONArray stories) {
        if (stories != null) {
            for (int i=0;i<stories.length(); i++) {
                JSONObject story = (JSONObject)stories.opt(i);
                if (story != null) {
                    String baseUrl = story.optString("originalBaseURL");
                    if (!TextUtils.isEmpty(baseUrl)) {
                        String noxiedURL = App.getURLRewriter().noxyURL(baseUrl);
                        JSONUtils.put(story, "baseURL", noxiedURL);
                    }
                }
            }
        }
        return stories;
    }
}
