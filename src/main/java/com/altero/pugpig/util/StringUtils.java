/*
 * Static helpers that turn text into numbers and bytes and back, and look up app string resources
 * through App's context; the parsing and charset helpers return a default or null instead of
 * throwing.
 */
package com.altero.pugpig.util;

import android.content.Context;
import android.content.res.Resources;

import com.altero.pugpigbolt.App;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class StringUtils
{
    public static long longFromString(String text, long def)
    {
        if (text == null)
            return def;
        try {
            // The text is trimmed first, so " 42 " gives 42, while "4.2" or a value beyond the
            // long range gives def.
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int stringIntegerValue(String text)
    {
        return (int) longFromString(text, 0);
    }

    public static byte[] stringDataUsingEncoding(String text, String charset)
    {
        try {
            return text.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name gives null rather than an exception.
            return null;
        }
    }

    public static String stringWithData(byte[] data, String charset)
    {
        try {
            return data == null ? null : new String(data, charset);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /** Formats in the root locale, for identifiers and keys rather than text shown to users. */
    public static String machineFormat(String format, Object... args)
    {
        return String.format(Locale.ROOT, format, args);
    }

    public static String getLocalizedString(String name, String def)
    {
        Context context = App.getContext();
        // The resource is looked up by name at run time; id 0 means no string of that name exists,
        // so def is returned.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? def : context.getString(id);
    }

    public static String getLocalisableQuantityString(int id, int quantity, Object... args)
    {
        Resources resources = App.getContext().getResources();
        // quantity only picks the plural form; args fill the placeholders.
        return resources.getQuantityString(id, quantity, args);
    }
}
