/*
 * Null- and exception-tolerant helpers over org.json. Parsing falls back to empty objects or
 * arrays, reads fall back to defaults, and writes swallow JSONException, so callers rarely branch
 * on failure. clone builds on parse by serialising and reparsing.
 */
package com.altero.pugpigbolt.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class JSONUtils
{
    public static JSONObject parse(String text)
    {
        // Null or malformed text gives a new empty object, never null, so the result can be read
        // directly.
        if (text != null)
            try {
                return new JSONObject(text);
            } catch (JSONException ignored) {
            }
        return new JSONObject();
    }

    public static JSONArray parseArray(String text)
    {
        if (text != null)
            try {
                return new JSONArray(text);
            } catch (JSONException ignored) {
            }
        return new JSONArray();
    }

    public static String string(JSONObject json, String key)
    {
        return string(json, key, "");
    }

    public static String string(JSONObject json, String key, String def)
    {
        // isNull is true both for a missing key and for JSON null, so either gives def; other
        // values are stringified, e.g. the number 3 becomes "3".
        if (json == null || json.isNull(key))
            return def;
        Object value = json.opt(key);
        return value instanceof String ? (String) value : value.toString();
    }

    public static String string(JSONArray array, int index)
    {
        if (array == null || array.isNull(index))
            return "";
        return array.opt(index).toString();
    }

    public static int integer(JSONObject json, String key, int def)
    {
        return json == null ? def : json.optInt(key, def);
    }

    public static String[] toStringArray(JSONArray array, String errorMessage)
    {
        String[] result = new String[array.length()];
        for (int i = 0; i < result.length; ++i)
        {
            Object value = array.opt(i);
            // A non-string element, such as the number 5, is rejected with errorMessage rather
            // than converted, unlike getStringArrayList.
            if (!(value instanceof String))
                throw new IllegalArgumentException(errorMessage);
            result[i] = (String) value;
        }
        return result;
    }

    public static Set<String> toStringSet(JSONArray array)
    {
        // The set drops duplicates; toLinkedHashSet below also keeps first-seen order.
        return new HashSet<>(getStringArrayList(array));
    }

    public static LinkedHashSet<String> toLinkedHashSet(JSONArray array)
    {
        return new LinkedHashSet<>(getStringArrayList(array));
    }

    public static ArrayList<String> getStringArrayList(JSONArray array)
    {
        ArrayList<String> result = new ArrayList<>();
        // Null entries are skipped and other values are stringified, so ["a", null, 2] gives ["a",
        // "2"].
        if (array != null)
            for (int i = 0; i < array.length(); ++i)
                if (!array.isNull(i))
                    result.add(array.opt(i).toString());
        return result;
    }

    public static void put(JSONObject json, String key, Object value)
    {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    public static void insert(JSONArray array, Object value, int index)
    {
        try {
            // Shifts elements right from the end down to index, then writes value there: inserting
            // x at 1 into [a, b, c] gives [a, x, b, c]; with an index at or past the end the loop
            // does nothing.
            for (int i = array.length(); i > index; --i)
                array.put(i, array.get(i - 1));
            array.put(index, value);
        } catch (JSONException ignored) {
        }
    }

    public static JSONArray getJSONArray(JSONArray array, int index)
    {
        // A missing, null or non-array element gives a new empty array, not one shared with the
        // source.
        JSONArray result = array == null ? null : array.optJSONArray(index);
        return result != null ? result : new JSONArray();
    }

    /**
     * A deep copy made by a text round trip, so changes to the copy never reach json.
     */
    public static JSONObject clone(JSONObject json)
    {
        return parse(json.toString());
    }
}
