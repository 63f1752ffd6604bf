package com.altero.pugpigaudio.io;

import com.altero.pugpigaudio.domain.AudioItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The queue as last stored by the player, readable without touching the player itself.
 */
public class AudioPlayerCache {

    /**
     * Empty until the first setQueue, so hasAudio is false before the player stores anything.
     */
    private static List<AudioItem> queue = Collections.emptyList();

    public static synchronized boolean hasAudio() {
        return !queue.isEmpty();
    }

    public static synchronized List<AudioItem> getQueue() {
        return queue;
    }

    public static synchronized void setQueue(List<AudioItem> items) {
        // The list is copied and then wrapped, so later changes to the caller's list never reach
        // readers, and readers cannot change it.
        queue = Collections.unmodifiableList(new ArrayList<>(items));
    }
}
