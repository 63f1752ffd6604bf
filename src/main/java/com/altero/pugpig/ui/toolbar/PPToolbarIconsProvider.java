package com.altero.pugpig.ui.toolbar;

import java.util.Map;

/** Supplies PPToolbar icons by name: their images, labels, visibility and click handling. */
public interface PPToolbarIconsProvider {
    void init(PPToolbar toolbar);

    /**
     * action is the icon's token; true when this provider took the click.
     */
    boolean handleClick(String action);

    int iconAction(String action);

    /** 0 for a name (or null) that this provider does not supply. */
    int iconResourceID(String icon);

    boolean iconVisible(String icon);

    /**
     * Same rule as iconResourceID for names it does not supply.
     */
    int selectedIconResourceID(String icon);

    int textResourceID(String icon);

    boolean updateWithContext(String icon, Map context);
}
