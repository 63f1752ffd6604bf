package com.altero.pugpigbolt.ui.webview;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Chrome client of the app's web views: shows a page's full-screen (custom) view, e.g. a video,
 * over the whole activity and tells the web view about it.
 */
public class WebViewHelperWebChromeClient extends WebChromeClient {

    /** Told when a page of the web view shows or hides a full-screen view. */
    public interface CustomViewListener {
        void onShowCustomView();

        void onHideCustomView();
    }

    private final Activity activity;
    private final WebView webView;
    private View customView;
    private CustomViewCallback customViewCallback;

    public WebViewHelperWebChromeClient(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one full-screen view is shown at a time. A second one, or any when there is no
        // activity to show it on, is refused by telling its callback at once that it is hidden.
        if (customView != null || activity == null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        // Black shows behind the content wherever the video does not fill the screen.
        view.setBackgroundColor(Color.BLACK);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (webView instanceof CustomViewListener) {
            ((CustomViewListener) webView).onShowCustomView();
        }
    }

    @Override
    public void onHideCustomView() {
        // A hide with nothing shown does nothing, so the callback and listener hear of each shown
        // view at most once.
        if (customView == null) return;
        ((ViewGroup) activity.getWindow().getDecorView()).removeView(customView);
        // Cleared before the callback runs, so a call that comes back here returns early and does
        // not remove the view twice.
        customView = null;
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
        if (webView instanceof CustomViewListener) {
            ((CustomViewListener) webView).onHideCustomView();
        }
    }
}
