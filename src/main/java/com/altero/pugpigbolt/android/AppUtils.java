/*
 * Helpers over the app's Context for the debug flag, night mode, alternative launcher icons and
 * notifications. The icon helpers read the package's activity-aliases, named by their simple class
 * name, and their comma-separated tag meta-data. showNotification posts on one default-importance
 * channel and creates that channel first on Android O and later. getNotificationPendingIntent
 * builds the tap action that opens LauncherActivity.
 */
package com.altero.pugpigbolt.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.LauncherActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AppUtils
{
    private static final String NOTIFICATION_CHANNEL = "notifications";
    /** Meta-data on an icon's activity-alias: the comma-separated tags that make the icon available. */
    private static final String ICON_TAGS = "com.altero.pugpigbolt.icon_tags";

    public static boolean isDebugMode()
    {
        // True for builds marked debuggable.
        return (App.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** False for builds that only ever use the stock config bundle. */
    public static boolean allowConfigUpdates()
    {
        return App.getContext().getResources().getBoolean(R.bool.allow_config_updates);
    }

    public static boolean isAppInDarkmode()
    {
        // An explicit app setting decides; any other mode, such as following the system, falls
        // back to the night flag of the device configuration.
        switch (AppCompatDelegate.getDefaultNightMode()) {
            case AppCompatDelegate.MODE_NIGHT_YES: return true;
            case AppCompatDelegate.MODE_NIGHT_NO: return false;
            default:
                int uiMode = App.getContext().getResources().getConfiguration().uiMode;
                return (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        }
    }

    /** The alternative launcher icons: the simple names of the app's activity-aliases. */
    public static ArrayList<String> getAllIconNames()
    {
        ArrayList<String> names = new ArrayList<>();
        for (ActivityInfo info : iconAliases())
            names.add(info.name.substring(info.name.lastIndexOf('.') + 1));
        return names;
    }

    public static List<String> getTagsForIcon(String name)
    {
        for (ActivityInfo info : iconAliases())
            if (info.name.endsWith("." + name) || info.name.equals(name)) {
                Bundle metaData = info.metaData;
                String tags = metaData != null ? metaData.getString(ICON_TAGS) : null;
                // Splits at commas with any spaces around them: " news, sport ,extra " gives news,
                // sport and extra. The returned list has a fixed size.
                return tags == null || tags.trim().isEmpty() ? Collections.emptyList() : Arrays.asList(tags.trim().split("\\s*,\\s*"));
            }
        return Collections.emptyList();
    }

    private static List<ActivityInfo> iconAliases()
    {
        List<ActivityInfo> aliases = new ArrayList<>();
        Context context = App.getContext();
        try {
            // Disabled components are requested as well, so an alias that is switched off is still
            // listed; an alias is told apart from other activities by its target activity.
            ActivityInfo[] activities = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_META_DATA).activities;
            if (activities != null)
                for (ActivityInfo info : activities)
                    if (info.targetActivity != null)
                        aliases.add(info);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return aliases;
    }

    public static void showNotification(Context context, int id, String title, String body, @Nullable Bitmap largeIcon, PendingIntent intent)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // Creating a channel that already exists with the same values does nothing, so this
            // runs before every post without resetting the channel.
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        int icon = context.getApplicationInfo().icon;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_more)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setLargeIcon(largeIcon)
                .setContentIntent(intent)
                .setAutoCancel(true);
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // With notifications turned off, nothing is posted and nothing is reported.
        if (manager.areNotificationsEnabled())
            try {
                manager.notify(id, builder.build());
            } catch (SecurityException e) {
                // A refusal by the system is logged as a warning rather than thrown.
                App.getLog().w("Notification not allowed: %s", e.getMessage());
            }
    }

    /** Opens the app at its launcher, which handles the deep link and tracks the notification's campaign. */
    public static PendingIntent getNotificationPendingIntent(@Nullable Uri deepLink, @Nullable String campaign)
    {
        Context context = App.getContext();
        Intent intent = new Intent(context, LauncherActivity.class)
                .setData(deepLink)
                .putExtra(LauncherActivity.FROM_NOTIFICATION, true)
                .putExtra(LauncherActivity.NOTIFICATION_CAMPAIGN, campaign)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT: calls with the same deep link share one
        // PendingIntent, and the latest call replaces its extras, since the campaign does not make
        // it distinct. FLAG_IMMUTABLE keeps the receiver from changing it.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
