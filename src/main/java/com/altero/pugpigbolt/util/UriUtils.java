package com.altero.pugpigbolt.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.altero.pugpigbolt.App;

import java.util.ArrayList;
import java.util.List;

public class UriUtils
{
    /** Opens uri in another app; does nothing when no other app takes it. */
    public static void launchUri(Context context, Uri uri, boolean forceExternal)
    {
        // A context that is not an Activity needs a new-task flag, or startActivity throws.
        Intent intent = getLaunchUriIntent(uri, forceExternal, !(context instanceof Activity));
        if (intent != null)
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                App.getLog().w("No app to open %s", uri);
            }
    }

    /**
     * A view intent for uri; null when this app is the only one that takes it. With forceExternal
     * the intent goes to another app even when this one is among the handlers.
     */
    @Nullable
    public static Intent getLaunchUriIntent(Uri uri, boolean forceExternal, boolean newTask)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Handlers are looked up with the app context, whatever context the caller holds.
        Context context = App.getContext();
        List<ResolveInfo> handlers = context.getPackageManager().queryIntentActivities(intent, 0);
        List<ResolveInfo> others = new ArrayList<>();
        for (ResolveInfo handler : handlers)
            if (!context.getPackageName().equals(handler.activityInfo.packageName))
                others.add(handler);
        // Null only when this app is the sole handler. With no handlers at all the intent is still
        // returned, and launchUri logs the failure to start it.
        if (!handlers.isEmpty() && others.isEmpty())
            return null;
        if (forceExternal && others.size() < handlers.size())
            intent.setPackage(others.get(0).activityInfo.packageName);
        if (newTask)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** Opens uri in the browser (this build has no Custom Tabs library). */
    public static void launchCustomTabActivityUri(Activity activity, Uri uri)
    {
        // Always forced to another app.
        launchUri(activity, uri, true);
    }
}
