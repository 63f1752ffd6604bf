/*
 * Holds one track as the host described it. PugpigAudioPlayer sets the item as its MediaItem's
 * tag, which is how queue entries are mapped back to tracks.
 */
package com.altero.pugpigaudio.domain;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * One track of the queue. The duration is in seconds, -1 when unknown. The host data is opaque to
 * the module: the host keeps there what it needs to find its own objects again.
 */
public class AudioItem {

    private final String url;
    private final String title;
    private final String subtitle;
    private final long duration;
    private final String imageUrl;
    private final String userDefineUrl;
    private final Map<String, String> analyticDimensions;
    private final String hostData;

    public AudioItem(String url, String title, String subtitle, long duration, @Nullable String imageUrl,
                     @Nullable String userDefineUrl, @Nullable Map<String, String> analyticDimensions, @Nullable String hostData) {
        this.url = url;
        this.title = title;
        this.subtitle = subtitle;
        this.duration = duration;
        this.imageUrl = imageUrl;
        this.userDefineUrl = userDefineUrl;
        // The caller's map is copied, so later changes to it do not reach the item, and null
        // becomes an empty map.
        this.analyticDimensions = analyticDimensions != null ? new HashMap<>(analyticDimensions) : new HashMap<>();
        this.hostData = hostData;
    }

    /**
     * addTracks uses this value as both the MediaItem's URI and its media id.
     */
    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public long getDuration() {
        return duration;
    }

    @Nullable
    public String getUserDefineUrl() {
        return userDefineUrl;
    }

    @Nullable
    public Uri getImageUri() {
        // A null or empty imageUrl gives null, so the track's metadata carries no artwork.
        return TextUtils.isEmpty(imageUrl) ? null : Uri.parse(imageUrl);
    }

    public Map<String, String> getAnalyticDimensions() {
        // Returns the item's own map, so edits made through it change the item.
        return analyticDimensions;
    }

    @Nullable
    public String getHostData() {
        return hostData;
    }
}
