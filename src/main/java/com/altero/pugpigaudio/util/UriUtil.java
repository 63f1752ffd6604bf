package com.altero.pugpigaudio.util;

import android.net.Uri;
import android.text.TextUtils;

public class UriUtil {

    /**
     * Only web links can be shared: an app-internal or local URL means nothing to another app.
     */
    public static boolean isShareable(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // A parsed http URL without a host, such as "http:/path", is refused.
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && !TextUtils.isEmpty(uri.getHost());
    }
}
