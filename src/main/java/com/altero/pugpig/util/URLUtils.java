package com.altero.pugpig.util;

import java.net.MalformedURLException;
import java.net.URL;

public class URLUtils
{
    public static URL URLWithString(String text)
    {
        return URLWithString(text, null);
    }

    /** Resolves text against base (text as is when base is null); null for null or malformed input. */
    public static URL URLWithString(String text, URL base)
    {
        if (text == null)
            return null;
        try {
            // With a base, relative text resolves against it and absolute text replaces it;
            // without one, text must be absolute.
            return base == null ? new URL(text) : new URL(base, text);
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
