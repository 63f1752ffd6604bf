/*
 * Writes to android.util.Log under a single tag. Verbose and debug messages appear only when debug
 * is set, while info and warnings always print. Every message goes through printf-style
 * formatting.
 */
package com.altero.pugpigbolt.io;

import android.content.Context;

import java.util.IllegalFormatException;

public class Log
{
    private final String tag;
    private final boolean debug;

    public Log(Context context, String tag, boolean debug)
    {
        this.tag = tag;
        this.debug = debug;
    }

    public void v(String format, Object... args)
    {
        if (debug) android.util.Log.v(tag, format(format, args));
    }

    public void d(String format, Object... args)
    {
        if (debug) android.util.Log.d(tag, format(format, args));
    }

    public void i(String format, Object... args)
    {
        android.util.Log.i(tag, format(format, args));
    }

    public void w(String format, Object... args)
    {
        android.util.Log.w(tag, format(format, args));
    }

    private static String format(String format, Object... args)
    {
        // With no arguments the text is returned unparsed, so a lone "%" in a plain message is
        // safe, and a null format becomes "null".
        if (args == null || args.length == 0)
            return String.valueOf(format);
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            return format;
        }
    }
}
