package com.altero.pugpigbolt.util;

import android.text.TextUtils;
import android.view.View;

import com.altero.pugpigbolt.domain.BoltBundle;

import java.util.Locale;

public class LayoutDirectionUtils
{
    /** Whether the bundle's preferred locale (else the device's) is written right to left. */
    public static boolean isRtl()
    {
        BoltBundle bundle = BoltBundle.activeBundle;
        // The bundle's preferred locale wins. The device locale is used when there is no active
        // bundle or it has no preference.
        Locale locale = bundle != null && bundle.preferredLocale != null ? bundle.preferredLocale : Locale.getDefault();
        return TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL;
    }

    /** "rtl" or "ltr", as web pages' dir attribute reads it. */
    public static String directionString()
    {
        return isRtl() ? "rtl" : "ltr";
    }
}
