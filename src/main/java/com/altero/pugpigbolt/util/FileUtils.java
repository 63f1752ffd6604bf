package com.altero.pugpigbolt.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class FileUtils
{
    /** base and rel joined by exactly one "/". */
    public static String appendPath(String base, String rel)
    {
        if (base.endsWith("/"))
            base = base.substring(0, base.length() - 1);
        // One trailing slash of base is dropped. "a/" + "/b" and "a" + "b" both give "a/b".
        return rel.startsWith("/") ? base + rel : base + "/" + rel;
    }

    /** Deletes a file, or a directory with everything in it. */
    public static void removeItemAtPath(File file)
    {
        // listFiles gives null for a plain file, so only directories recurse.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                removeItemAtPath(child);
        // Children are deleted first, because a directory must be empty to delete. A failed delete
        // is ignored.
        file.delete();
    }

    public static URL fileURLWithPath(String path)
    {
        try {
            return new File(path).toURI().toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
