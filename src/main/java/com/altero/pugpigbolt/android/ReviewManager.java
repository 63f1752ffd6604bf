package com.altero.pugpigbolt.android;

import com.altero.pugpig.util.UserDefaults;

/** Counts the app's launches, the measure a review prompt is timed by; nothing asks for a review yet. */
public class ReviewManager
{
    static final String LAUNCH_COUNT_KEY = "com.altero.pugpigbolt.review.launchCount";

    public static void trackLaunch()
    {
        // Starts at 1 on the first launch. apply writes in the background.
        UserDefaults.settings.edit().putInt(LAUNCH_COUNT_KEY, UserDefaults.settings.getInt(LAUNCH_COUNT_KEY, 0) + 1).apply();
    }
}
