package com.altero.pugpigaudio.util;

import android.content.Context;

import com.altero.pugpigaudio.domain.PugpigAudioPlayer;

/**
 * Looks resources up by name in the host app's package, so the host can supply its own layouts
 * and styles. Returns 0 for a name that does not exist.
 */
public class ResourceUtil {

    public static int getLayoutId(String name) {
        return getIdentifier(name, "layout");
    }

    public static int getId(String name) {
        return getIdentifier(name, "id");
    }

    public static int getStyleId(String name) {
        return getIdentifier(name, "style");
    }

    /**
     * The lookup searches by name at runtime and returns 0 when nothing matches, so callers must
     * check for 0 before inflating or applying the result.
     */
    private static int getIdentifier(String name, String type) {
        Context context = PugpigAudioPlayer.getContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
