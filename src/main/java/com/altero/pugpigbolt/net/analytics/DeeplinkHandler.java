package com.altero.pugpigbolt.net.analytics;

import android.content.Context;
import android.net.Uri;

/**
 * Providers that may claim a link before the app routes it; true means handled.
 */
public interface DeeplinkHandler {
    /**
     * Returning true keeps the app from routing the link itself.
     */
    boolean openUri(Context context, Uri uri);
}
