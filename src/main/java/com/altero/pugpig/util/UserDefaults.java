/*
 * Reads go straight to the static SharedPreferences, while writes collect in one editor per
 * instance and reach storage only when synchronize commits them, so a value that is set but not
 * yet synchronized is not seen by the getters. Booleans are stored natively. Every other value is
 * encoded by toJSON as a one-element JSON array, and objectForKey and fromJSON decode it back into
 * strings, numbers, ArrayLists and Dictionaries.
 */
package com.altero.pugpig.util;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Key-value settings over the app's SharedPreferences. Strings, lists of strings and Dictionaries
 * of those are kept as JSON, so each comes back with the type it was stored with.
 */
public class UserDefaults
{
    public static SharedPreferences settings;

    /**
     * The editor is taken when the instance is built, so settings must already be assigned before
     * the first UserDefaults is created.
     */
    private final SharedPreferences.Editor editor = settings.edit();

    public String stringForKey(String key)
    {
        Object value = objectForKey(key);
        return value == null ? null : value.toString();
    }

    public boolean boolForKey(String key)
    {
        return boolForKeyWithDefault(key, false);
    }

    public boolean boolForKeyWithDefault(String key, boolean def)
    {
        try {
            // A key stored as a string, which covers every JSON-encoded value, throws
            // ClassCastException here and reads as def.
            return settings.getBoolean(key, def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    public void setBool(boolean value, String key)
    {
        editor.putBoolean(key, value);
    }

    public void setObject(Object value, String key)
    {
        if (value == null)
            editor.remove(key);
        else if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else
            editor.putString(key, toJSON(value).toString());
    }

    public Dictionary dictionaryForKey(String key)
    {
        Object value = objectForKey(key);
        return value instanceof Dictionary ? (Dictionary) value : null;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<String> stringsForKey(String key)
    {
        Object value = objectForKey(key);
        // Any stored list passes, with its elements being whatever fromJSON decoded.
        return value instanceof ArrayList ? (ArrayList<String>) value : null;
    }

    public void synchronize()
    {
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    private Object objectForKey(String key)
    {
        String text;
        try {
            text = settings.getString(key, null);
        } catch (ClassCastException e) {
            return null;
        }
        if (text == null)
            return null;
        try {
            // Text that is not a JSON array, such as a string written by other code, comes back as
            // the raw text.
            return fromJSON(new JSONArray(text).get(0));
        } catch (JSONException e) {
            return text;
        }
    }

    // Each value is wrapped in a one-element array, so that a plain string survives as a string.
    private static JSONArray toJSON(Object value)
    {
        return new JSONArray().put(toJSONValue(value));
    }

    private static Object toJSONValue(Object value)
    {
        if (value instanceof Dictionary) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Object> entry : ((Dictionary) value).map.entrySet())
                try {
                    // An entry that JSONObject rejects, such as a non-finite double, is left out.
                    json.put(entry.getKey(), toJSONValue(entry.getValue()));
                } catch (JSONException ignored) {
                }
            return json;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value)
                array.put(toJSONValue(item));
            return array;
        }
        return value;
    }

    private static Object fromJSON(Object json)
    {
        if (json instanceof JSONObject) {
            Dictionary dictionary = new Dictionary();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Because values pass through setObject, members that were JSON null are dropped.
                dictionary.setObject(fromJSON(object.opt(key)), key);
            }
            return dictionary;
        }
        if (json instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<>();
            JSONArray array = (JSONArray) json;
            for (int i = 0; i < array.length(); ++i)
                list.add(fromJSON(array.opt(i)));
            return list;
        }
        // A JSON null inside an array becomes a null list element; numbers and strings come back
        // as org.json parsed them.
        return json == JSONObject.NULL ? null : json;
    }
}
