package com.altero.pugpigbolt.ui.util;

import androidx.annotation.Nullable;

/**
 * Toolbar theming that a screen hosting timelines takes per feed.
 */
public class ActionBarHelper {

    /**
     * Implemented by hosts whose toolbar and status bar follow the selected feed.
     */
    public interface AppearanceUpdater {
        /**
         * Tints the toolbar and colours its background and the status bar. The first two arguments
         * name a toolbar and an action bar other than the host's own; null means the host's own.
         */
        void updateToolbarAppearance(@Nullable Object toolbar, @Nullable Object actionBar, int tintColour, int colour);

        /** Shows the feed's logo image when it has one, else its title. */
        void applyDynamicActionBar(String title, @Nullable String logoUrl);
    }
}
