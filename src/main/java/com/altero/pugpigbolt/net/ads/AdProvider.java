/*
 * Declares how the app asks an ad source for ad views by ad unit ID, destroys them and registers
 * web views that show ads, with failures reported through a listener.
 */
package com.altero.pugpigbolt.net.ads;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

public interface AdProvider {
    View adViewForId(final Context context, String adUnitId, Bundle extras,
                     String row, AdListener listener);
    void destroyAdView(View view);
    void registerWebAdView(WebView adView);

    public interface AdListener {
        void onAdFailed();
    }
}
