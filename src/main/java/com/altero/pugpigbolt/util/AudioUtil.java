package com.altero.pugpigbolt.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.ui.actions.AudioActionsBottomSheet;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.ContentActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Glue between the pages' audio payloads and the audio module. A payload holds "url" and may hold
 * "title", "subtitle", "duration" (seconds), "image", "link" and "analytics" (dimensions); the
 * story fills in what it leaves out.
 */
public class AudioUtil {

    /**
     * Called on the web view's bridge thread: builds the item and offers it in the actions sheet.
     */
    public static void handleAudioPayload(ContentActivity activity, @Nullable Story story, JSONObject payload) {
        // The item is built on the calling thread. Only showing the sheet is posted to the main
        // thread, where fragment transactions must run.
        AudioItem item = audioItem(story, payload);
        new Handler(Looper.getMainLooper()).post(() -> {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // Showing a dialog fragment after the state is saved throws, so the sheet is dropped
            // when the activity is finishing or saved.
            if (activity.isFinishing() || fragmentManager.isStateSaved()) return;
            ArrayList<AudioItem> items = new ArrayList<>();
            items.add(item);
            AudioActionsBottomSheet.create(items).show(fragmentManager, "AudioActionsBottomSheet");
        });
    }

    /**
     * Payload fields win. Empty or absent ones fall back to the story's title, author, thumbnail
     * and share URL, and stay "" when there is no story.
     */
    static AudioItem audioItem(@Nullable Story story, JSONObject payload) {
        String title = payload.optString("title");
        String subtitle = payload.optString("subtitle");
        String image = payload.optString("image");
        String link = payload.optString("link");
        String storyData = null;
        if (story != null) {
            if (TextUtils.isEmpty(title)) title = story.getTitle();
            if (TextUtils.isEmpty(subtitle)) subtitle = story.getAuthor();
            if (TextUtils.isEmpty(image)) image = story.getThumbnailUrl();
            if (TextUtils.isEmpty(link)) link = story.getShareUrl();
            // The story is kept as its augmented JSON, with its index where Story reads it back.
            JSONObject data = JSONUtils.clone(story.getAugmentedStoryJsonObject());
            // The index is only added when the story has a place in the timeline.
            if (story.indexInTimeline != null) JSONUtils.put(data, "index", story.indexInTimeline);
            storyData = data.toString();
        }
        Map<String, String> dimensions = new HashMap<>();
        JSONObject analytics = payload.optJSONObject("analytics");
        if (analytics != null) {
            for (Iterator<String> keys = analytics.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Every analytics value is kept as text; {"n": 3} gives "n" -> "3".
                dimensions.put(key, analytics.optString(key));
            }
        }
        // A payload without "url" gives "", and one without "duration" gives -1.
        return new AudioItem(payload.optString("url"), title, subtitle, payload.optLong("duration", -1),
                image, link, dimensions, storyData);
    }

    public static void openAudioPlayer(Context context) {
        PugpigAudioPlayer.getUIEventListener().onOpenAudioPlayer(context);
    }

    @Nullable
    public static Story getStory(AudioItem audioItem) {
        // Reverses the storyData built in audioItem. Returns null when the item has no story data
        // or the data does not parse.
        if (TextUtils.isEmpty(audioItem.getHostData())) return null;
        try {
            return new Story(new JSONObject(audioItem.getHostData()));
        } catch (JSONException e) {
            return null;
        }
    }
}
