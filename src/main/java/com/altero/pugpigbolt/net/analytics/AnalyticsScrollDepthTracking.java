package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.graphics.Point;
import android.util.Size;

/**
 * Providers that track how far the reader scrolls a story.
 */
public interface AnalyticsScrollDepthTracking {
    /**
     * Called as the reader scrolls, with the offset and content size.
     */
    void didScroll(Activity activity, Point offset, Size contentSize);
}
