package com.altero.pugpig.util;

import android.content.Context;
import android.content.res.Resources;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.StringUtils;

/** String lookups of the older library's screens. */
public class PPStringUtils {

    /** The app's localisable string of that id; null for 0 (a provider's "no label"). */
    public static String get(int resId) {
        return resId == 0 ? null : StringUtils.getLocalisableString(resId);
    }

    /** The string named "<name of resId>_<index>" (e.g. pugpig_title_settings_1), or null if there is none. */
    public static String getLocalizedStringIndexed(int resId, int index) {
        Context context = App.getContext();
        Resources resources = context.getResources();
        // getResourceEntryName throws Resources.NotFoundException when resId names no resource; a
        // missing indexed name gives id 0 here.
        int id = resources.getIdentifier(resources.getResourceEntryName(resId) + "_" + index, "string", context.getPackageName());
        return id == 0 ? null : StringUtils.getLocalisableString(id);
    }
}
