package com.altero.pugpigbolt.ui.views;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Page-change callback that tells swipes by the user apart: a page reached by dragging is
 * reported as a swipe left (forward, to a higher position) or right (back). Pages selected in
 * code, e.g. by a tab tap, are not reported.
 */
public abstract class ViewPager2SwipeCallback extends ViewPager2.OnPageChangeCallback {
    /**
     * This stays -1 until the first selection, so the first selection is never reported.
     */
    private int lastPosition = -1;
    private boolean isDragging = false;

    public abstract void onPageSwipeLeft(int from, int to);

    public abstract void onPageSwipeRight(int from, int to);

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
            isDragging = true;
        } else if (state == ViewPager2.SCROLL_STATE_IDLE) {
            // isDragging stays true through SETTLING, so the page a drag's fling settles on counts
            // as a swipe.
            isDragging = false;
        }
    }

    @Override
    public void onPageSelected(int position) {
        int from = lastPosition;
        // The position is updated even for unreported selections, so the next swipe is measured
        // from the page actually shown.
        lastPosition = position;
        if (!isDragging || from < 0 || from == position) {
            return;
        }
        if (position > from) {
            onPageSwipeLeft(from, position);
        } else {
            onPageSwipeRight(from, position);
        }
    }
}
