package com.altero.pugpigbolt.util;

import android.graphics.Color;
import android.view.Window;

import androidx.annotation.ColorInt;
import androidx.core.view.WindowCompat;

public class ThemeUtils
{
    /** Colours the status bar, with light icons on a dark colour and dark icons on a light one. */
    public static void themeStatusBar(Window window, @ColorInt int colour)
    {
        window.setStatusBarColor(colour);
        // Weighted brightness from 0 to 255. Yellow (255,255,0) gives 225 and dark icons; red
        // (255,0,0) gives 76 and light icons.
        boolean light = (Color.red(colour) * 299 + Color.green(colour) * 587 + Color.blue(colour) * 114) / 1000 > 160;
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(light);
    }
}
