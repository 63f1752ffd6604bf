package com.altero.pugpigbolt.net.analytics;

import java.util.Map;

/**
 * Helpers for user dimension keys (http://schema.pugpig.com/user/<name>, optionally "#n"
 * indexed), in the manner of Analytics.Dimension.
 */
public final class UserDimension {

    private static final String PREFIX = "http://schema.pugpig.com/user/";

    /**
     * Only static helpers, so this class is never instantiated.
     */
    private UserDimension() {}

    /** The key without its "#n" index and without the user prefix. */
    public static String shortDimensionFor(String key) {
        String properKey = stringDimensionFor(key);
        return properKey.startsWith(PREFIX) ? properKey.substring(PREFIX.length()) : properKey;
    }

    /** The first value whose key matches, the "#n" index ignored; null when none does. */
    public static String stringValue(String key, Map<String, String> dimensions) {
        String wanted = stringDimensionFor(key);
        for (Map.Entry<String, String> entry : dimensions.entrySet()) {
            // When several indexed keys match, the map's iteration order decides which value is
            // returned.
            if (stringDimensionFor(entry.getKey()).equals(wanted)) return entry.getValue();
        }
        return null;
    }

    private static String stringDimensionFor(String key) {
        // Cuts at the first '#', so "a#1#2" becomes "a". A key with no '#' is returned unchanged.
        int hash = key.indexOf('#');
        return hash == -1 ? key : key.substring(0, hash);
    }
}
