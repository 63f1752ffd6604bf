/*
 * Wraps a HashMap with typed reads. setObject treats null as removal, and the typed getters
 * convert whatever is stored, falling back to false or 0 when the key is missing or the text does
 * not parse.
 */
package com.altero.pugpig.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** A string-keyed map of values. */
public class Dictionary
{
    public final HashMap<String, Object> map = new HashMap<>();

    public Map<String, Object> map()
    {
        return map;
    }

    public Object objectForKey(String key)
    {
        return map.get(key);
    }

    public void setObject(Object value, String key)
    {
        if (value == null)
            map.remove(key);
        else
            map.put(key, value);
    }

    public void removeObjectForKey(String key)
    {
        map.remove(key);
    }

    public Set<String> allKeys()
    {
        return map.keySet();
    }

    public int count()
    {
        return map.size();
    }

    public String stringForKey(String key)
    {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    public boolean boolForKey(String key)
    {
        Object value = map.get(key);
        // Any non-Boolean is read through its text, so the string "TRUE" reads as true, and a
        // missing key, which String.valueOf turns into "null", reads as false.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    public int integerForKey(String key)
    {
        Object value = map.get(key);
        // A long that parses but lies outside int range is cut by the cast: "4294967297" gives 1.
        return value instanceof Number ? ((Number) value).intValue() : (int) StringUtils.longFromString(String.valueOf(value), 0);
    }
}
