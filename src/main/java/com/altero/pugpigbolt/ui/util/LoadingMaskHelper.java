package com.altero.pugpigbolt.ui.util;

import android.view.View;

/**
 * A full-cover mask in one colour over content while it loads: show() puts it up at once, hide()
 * fades it out. Both may be called repeatedly.
 */
public class LoadingMaskHelper {
    private static final long FADE_MILLIS = 300;

    private View mask;

    public LoadingMaskHelper(View mask, int backgroundColour) {
        this.mask = mask;
        mask.setBackgroundColor(backgroundColour);
        // The mask swallows touches so the half-built content below cannot be used.
        mask.setClickable(true);
    }

    public void show() {
        if (mask == null) return;
        // Cancelling a running fade keeps its end action from setting GONE on a mask that was just
        // shown.
        mask.animate().cancel();
        mask.setAlpha(1);
        mask.setVisibility(View.VISIBLE);
    }

    public void hide() {
        // A mask part-way through fading is still VISIBLE, so the fade restarts from its current
        // alpha.
        if (mask == null || mask.getVisibility() != View.VISIBLE) return;
        final View view = mask;
        view.animate().cancel();
        view.animate().alpha(0).setDuration(FADE_MILLIS).withEndAction(() -> view.setVisibility(View.GONE)).start();
    }

    /**
     * After destroy, show and hide do nothing.
     */
    public void destroy() {
        if (mask != null) {
            mask.animate().cancel();
            mask = null;
        }
    }
}
