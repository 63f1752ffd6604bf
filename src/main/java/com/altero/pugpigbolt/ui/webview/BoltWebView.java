package com.altero.pugpigbolt.ui.webview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.viewpager2.widget.ViewPager2;

import java.util.Map;

/**
 * <h1>BoltWebView</h1>
 *
 * WebView subclass used to display Bolt content, loading URLs with the Bolt reader header.
 */
public class BoltWebView extends WebView implements WebViewHelperWebChromeClient.CustomViewListener
{
    /**
     * Extra request header sent only on loads made through loadBoltUrl; Map.of makes this shared
     * map immutable.
     */
    public static final Map<String, String> boltHeaders = Map.of("X-Pugpig-Bolt-Reader", "true");

    public BoltWebView(Context context)
    {
        super(context);
    }

    public BoltWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public BoltWebView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void loadBoltUrl(String url)
    {
        // Plain loadUrl calls and links followed inside the page do not get this header; only this
        // method adds it.
        super.loadUrl(url, boltHeaders);
    }

    // =========================================================================================
    // region - CustomViewListener

    // Set while a custom (full screen) view is shown, and cleared one second after it is hidden
    private boolean isCustomViewVisible = false;
    /**
     * Uses the main looper so the delayed reset runs on the UI thread, the same thread that calls
     * the scroll overrides.
     */
    final Handler customViewHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onShowCustomView()
    {
        // Cancels a reset still pending from an earlier hide, so showing again within the second
        // is not undone by it.
        customViewHandler.removeCallbacksAndMessages(null);
        isCustomViewVisible = true;
    }

    @Override
    public void onHideCustomView()
    {
        customViewHandler.removeCallbacksAndMessages(null);
        // Only one reset is pending at a time, and the flag stays set for 1000 ms after hiding.
        customViewHandler.postDelayed(() -> isCustomViewVisible = false, 1000);
    }
    // endregion


    // =========================================================================================
    // region - Overscroll management

    // While a custom view is visible, ignore over scrolls and scrolls that would land on the top.
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent)
    {
        // A scroll is refused only when it would land exactly on 0, e.g. scrollY 300 with deltaY
        // -300; returning false reports no clamping.
        if (isCustomViewVisible && scrollY + deltaY == 0)
            return false; // Do not scroll to top while custom view is shown

        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    public void scrollTo(int x, int y)
    {
        // While the flag is set, any call with y 0 is dropped whole, including its x.
        if (!isCustomViewVisible || y != 0)
            super.scrollTo(x, y);
    }

    public interface OnOverScrolledListener {
        void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
    }

    private OnOverScrolledListener onOverScrolledListener;

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (onOverScrolledListener != null) {
            onOverScrolledListener.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
    }

    public void setOnOverScrolledListener(OnOverScrolledListener listener) {
        this.onOverScrolledListener = listener;
    }
    // endregion


    // =========================================================================================
    // region - Horizontal swipe management

    ViewPager2 parentViewPager = null;

    /**
     * Gesture detector to handle touch events.
     * If the scroll moves at least as far vertically as horizontally,
     * disable user input on the parent view pager; it is re-enabled when the touch ends.
     */
    final GestureDetector scrollGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return handleScroll(e1, e2);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return handleScroll(e1, e2);
        }

        private boolean handleScroll(MotionEvent e1, MotionEvent e2) {
            // A tie counts as vertical, e.g. dx 10 and dy 10 disables the pager. parentViewPager
            // is not null here because onTouchEvent only feeds the detector when it is set.
            if (Math.abs(e2.getX() - e1.getX()) <= Math.abs(e2.getY() - e1.getY())) {
                parentViewPager.setUserInputEnabled(false);
            }
            return true;
        }
    });

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Find parent ViewPager2 if it exists
        View parent = getParent() instanceof View? (View) getParent() : null;
        // Walks up until it finds a ViewPager2 or reaches a parent that is not a View, such as the
        // window root.
        while (parent != null && !(parent instanceof ViewPager2))
            parent = parent.getParent() instanceof View? (View) parent.getParent() : null;

        if (parent instanceof ViewPager2)
            parentViewPager = (ViewPager2) parent;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent)
    {
        if (parentViewPager != null) {
            // The detector only sees events while the pager takes input. After it is disabled,
            // only ACTION_UP turns it back on.
            if (parentViewPager.isUserInputEnabled())
                scrollGestureDetector.onTouchEvent(motionEvent);
            else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                parentViewPager.setUserInputEnabled(true);
        }

        // The WebView itself always gets every event, whatever the pager state.
        return super.onTouchEvent(motionEvent);
    }
    // endregion
}
