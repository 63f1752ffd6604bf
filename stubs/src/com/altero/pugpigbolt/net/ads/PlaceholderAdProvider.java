package com.altero.pugpigbolt.net.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Stand-in for an ad network's provider (no ad network is part of this build): each ad slot gets a
 * plain grey placeholder banner showing its ad unit id. Nothing is fetched. Loaded by name through
 * R.string.ad_provider.
 */
public class PlaceholderAdProvider implements AdProvider {

    @Override
    public View adViewForId(Context context, String adUnitId, Bundle extras, String row, AdListener listener) {
        TextView view = new TextView(context);
        view.setText("Ad: " + adUnitId);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.DKGRAY);
        view.setBackgroundColor(Color.LTGRAY);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (50 * context.getResources().getDisplayMetrics().density)));
        return view;
    }

    @Override
    public void destroyAdView(View view) {
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    /** Ad networks hook their scripts into web views here; the placeholder has none. */
    @Override
    public void registerWebAdView(WebView adView) {
    }
}
