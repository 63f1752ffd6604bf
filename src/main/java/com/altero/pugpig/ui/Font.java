package com.altero.pugpig.ui;

import android.graphics.Typeface;

/** A typeface with a size in pixels. */
public class Font {
    public final Typeface typeface;
    public final float size;

    /**
     * PPTheme passes sizes already converted from sp, so callers set them as pixels.
     */
    public Font(Typeface typeface, float size) {
        this.typeface = typeface;
        this.size = size;
    }
}
