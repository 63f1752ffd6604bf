package com.altero.pugpigbolt.domain;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A {"scheme", "term"} pair that tags a story or a feed. */
public class Category
{
    public final String scheme;
    public final String term;

    public Category(String scheme, String term)
    {
        this.scheme = scheme;
        this.term = term;
    }

    /** The categories of an array of {"scheme", "term"} objects; other elements are skipped. */
    public static List<Category> fromJSONArray(@Nullable JSONArray array)
    {
        // A null array gives an empty list. A missing scheme or term becomes "" through optString.
        List<Category> result = new ArrayList<>();
        if (array != null)
            for (int i = 0; i < array.length(); ++i) {
                JSONObject object = array.optJSONObject(i);
                if (object != null)
                    result.add(new Category(object.optString("scheme"), object.optString("term")));
            }
        return result;
    }
}
