/*
 * Form-encodes text as UTF-8, so a space becomes '+' and reserved characters become %XX escapes.
 */
package com.altero.pugpig.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DeprecatedUtils
{
    public static String urlEncode(String text)
    {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this only turns the checked exception
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
