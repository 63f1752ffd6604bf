package com.altero.pugpigbolt.android;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.net.URL;

/** Hands the app's own files to other apps through its FileProvider. */
public class Share
{
    private final Context context;
    private final String authority;

    public Share(Context context, String authority)
    {
        this.context = context;
        this.authority = authority;
    }

    /** A content: Uri for a file: URL under the provider's paths. */
    public Uri externalUriForURL(URL fileUrl)
    {
        // Only the URL's path is used. FileProvider throws IllegalArgumentException for a file
        // outside its configured paths.
        return FileProvider.getUriForFile(context, authority, new File(fileUrl.getPath()));
    }
}
