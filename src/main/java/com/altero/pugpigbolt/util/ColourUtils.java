package com.altero.pugpigbolt.util;

import android.graphics.Color;

import org.json.JSONObject;

public class ColourUtils
{
    /** Returned when a colour is missing or unreadable. */
    public static final int NO_COLOUR = 0x010101;

    /** The colour under key as "#rrggbb" or "#aarrggbb" (or a colour name); NO_COLOUR when missing or unreadable. */
    public static int loadColour(JSONObject json, String key)
    {
        String text = JSONUtils.string(json, key);
        try {
            // Spaces around the text are trimmed. Empty or missing text gives NO_COLOUR without
            // parsing.
            return text.isEmpty() ? NO_COLOUR : Color.parseColor(text.trim());
        } catch (IllegalArgumentException e) {
            return NO_COLOUR;
        }
    }
}
