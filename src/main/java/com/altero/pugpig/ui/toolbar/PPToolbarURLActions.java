/*
 * Parses "Name(url)" tokens and delegates the image and label lookups for the Name part to the
 * built-in icons. A click opens the url through the app's deep-link handling, using the toolbar's
 * context. Because of that, init must have supplied the toolbar before a click can succeed.
 */
package com.altero.pugpig.ui.toolbar;

import android.net.Uri;

import com.altero.pugpigbolt.App;

import java.util.Map;

/**
 * Icons that open a link: "Name(url)" shows Name's built-in image and hands the url to the app's
 * deep-link handling when clicked.
 */
public class PPToolbarURLActions implements PPToolbarIconsProvider {
    private final PPToolbarIcons icons = new PPToolbarIcons();
    /**
     * Stays null until init runs, and handleClick returns false until then.
     */
    private PPToolbar toolbar;

    /** {name, url} of a "Name(url)" token, or null. */
    private static String[] split(String token) {
        if (token == null) return null;
        int open = token.indexOf('(');
        int close = token.lastIndexOf(')');
        // The name must not be empty and ')' must follow '(', so "Share(app/page)" gives {"Share",
        // "app/page"} and "(app/page)" gives null. lastIndexOf lets the url itself contain
        // parentheses.
        return open > 0 && close > open ? new String[]{token.substring(0, open), token.substring(open + 1, close)} : null;
    }

    @Override
    public void init(PPToolbar toolbar) {
        this.toolbar = toolbar;
    }

    @Override
    public boolean handleClick(String action) {
        String[] parts = split(action);
        // A token with no url, or no toolbar yet, counts as not handled.
        if (parts == null || parts[1].isEmpty() || toolbar == null) return false;
        return App.handleDeepLink(toolbar.getContext(), Uri.parse(parts[1]), false);
    }

    @Override
    public int iconAction(String action) {
        return PPToolbarIconsHelper.iconAction(action);
    }

    @Override
    public int iconResourceID(String icon) {
        String[] parts = split(icon);
        // A token that is not in "Name(url)" form gives 0, so a plain "Name" belongs to the other
        // providers.
        return parts == null ? 0 : icons.iconResourceID(parts[0]);
    }

    @Override
    public boolean iconVisible(String icon) {
        return iconResourceID(icon) != 0;
    }

    @Override
    public int selectedIconResourceID(String icon) {
        String[] parts = split(icon);
        return parts == null ? 0 : icons.selectedIconResourceID(parts[0]);
    }

    @Override
    public int textResourceID(String icon) {
        String[] parts = split(icon);
        return parts == null ? 0 : icons.textResourceID(parts[0]);
    }

    @Override
    public boolean updateWithContext(String icon, Map context) {
        return false;
    }
}
