/*
 * Maps a lower-case icon name to its drawable, its optional selected drawable and its label string
 * through resource lookup by name, with 0 meaning not found. This provider never handles clicks or
 * updates itself.
 */
package com.altero.pugpig.ui.toolbar;

import com.altero.pugpig.ui.PPTheme;

import java.util.Locale;
import java.util.Map;

/**
 * The built-in icons: drawable "icon_<name>" (and "icon_<name>_selected"), label
 * "pugpig_toolbar_icon_<name>", by lower-case name. Their clicks are left to the screen's delegates.
 */
public class PPToolbarIcons implements PPToolbarIconsProvider {

    private static String key(String icon) {
        // Locale.ROOT keeps lower-casing the same in every locale, for example for 'I' in Turkish.
        return icon.toLowerCase(Locale.ROOT);
    }

    @Override
    public void init(PPToolbar toolbar) {
    }

    @Override
    public boolean handleClick(String action) {
        return false;
    }

    @Override
    public int iconAction(String action) {
        return PPToolbarIconsHelper.iconAction(action);
    }

    @Override
    public int iconResourceID(String icon) {
        // A null name, or a name with no matching drawable, gives 0.
        return icon == null ? 0 : PPTheme.getResourceID("icon_" + key(icon), "drawable");
    }

    @Override
    public boolean iconVisible(String icon) {
        // An icon is visible only when its drawable exists.
        return iconResourceID(icon) != 0;
    }

    @Override
    public int selectedIconResourceID(String icon) {
        int selected = icon == null ? 0 : PPTheme.getResourceID("icon_" + key(icon) + "_selected", "drawable");
        // Without an "_selected" drawable, the normal icon is used.
        return selected != 0 ? selected : iconResourceID(icon);
    }

    @Override
    public int textResourceID(String icon) {
        // Null, or a name with no matching string, gives 0.
        return icon == null ? 0 : PPTheme.getResourceID("pugpig_toolbar_icon_" + key(icon), "string");
    }

    @Override
    public boolean updateWithContext(String icon, Map context) {
        return false;
    }
}
