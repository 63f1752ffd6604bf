package com.altero.pugpig.ui.toolbar;

import android.view.MenuItem;

/** Parsing of PPToolbar icon tokens ("Name", "Name:NEVER", "Name(url):ALWAYS"). */
public class PPToolbarIconsHelper {

    /** {name, show-as action or null}, split at the last ':' outside parentheses. */
    public static String[] iconSplitFromAction(String token) {
        // Scans from the end, counting parentheses, so a ':' inside the url stays with the name:
        // "Name(a:b):NEVER" gives {"Name(a:b)", "NEVER"}.
        int depth = 0;
        for (int i = token.length() - 1; i >= 0; i--) {
            char c = token.charAt(i);
            if (c == ')') depth++;
            else if (c == '(') depth--;
            else if (c == ':' && depth == 0) return new String[]{token.substring(0, i), token.substring(i + 1)};
        }
        return new String[]{token, null};
    }

    /** MenuItem show-as flag for "NEVER", "ALWAYS" or "WITH_TEXT"; anything else is "if room". */
    public static int iconAction(String action) {
        // Matched in any case; null or any other value falls to SHOW_AS_ACTION_IF_ROOM.
        if ("NEVER".equalsIgnoreCase(action)) return MenuItem.SHOW_AS_ACTION_NEVER;
        if ("ALWAYS".equalsIgnoreCase(action)) return MenuItem.SHOW_AS_ACTION_ALWAYS;
        if ("WITH_TEXT".equalsIgnoreCase(action)) return MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT;
        return MenuItem.SHOW_AS_ACTION_IF_ROOM;
    }
}
