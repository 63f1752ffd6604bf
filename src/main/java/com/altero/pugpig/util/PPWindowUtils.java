package com.altero.pugpig.util;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/** Window helpers of the older library's screens. */
public class PPWindowUtils {

    /**
     * Pads the container by the system bars at its sides and bottom (the toolbar takes the top), as
     * they stand for the new orientation.
     */
    public static void resizeContainerForSystemBars(View container, int orientation) {
        if (container == null)
            return;
        // Null while the view is not attached to a window, which leaves zero padding at the sides
        // and bottom.
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(container);
        Insets bars = insets != null ? insets.getInsets(WindowInsetsCompat.Type.systemBars()) : Insets.NONE;
        // The top padding is kept as it stands.
        container.setPadding(bars.left, container.getPaddingTop(), bars.right, bars.bottom);
    }
}
