package com.altero.pugpigbolt.ui.util;

import android.content.res.Resources;

/**
 * Converts between dp and pixels with the display density; needs no Context.
 */
public final class Display {

    private Display() {
    }

    public static int dpToPixels(int dp) {
        return Math.round(dp * density());
    }

    public static float pixelToDp(int px) {
        return px / density();
    }

    /**
     * This is the whole display's density, with no per-context override. At density 2.75, 16 dp
     * becomes 44 px.
     */
    private static float density() {
        return Resources.getSystem().getDisplayMetrics().density;
    }
}
