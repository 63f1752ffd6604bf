/*
 * Builds intents for the system share chooser and the calendar insert screen, and starts them from
 * the foreground activity when there is one. For sharing, a receiver for a private action is
 * registered as not exported and handed to the chooser as an IntentSender. Analytics therefore
 * records a share only when a target is picked, after it has already recorded that the sheet
 * opened.
 */
package com.altero.pugpigbolt.domain;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.CalendarContract;

import androidx.core.content.ContextCompat;

import com.altero.pugpigbolt.App;

/** Shares a story through the system share sheet, or puts a story that is an event in the calendar. */
public class ShareStory
{
    /**
     * The same action string is used for the receiver's filter and for the PendingIntent, so the
     * two must match.
     */
    private static final String SHARED_ACTION = "com.altero.pugpigbolt.domain.ShareStory.SHARED";

    /** Opens the share sheet with the story's title and share URL; picking a target counts as a share. */
    public void shareItem(final Story story)
    {
        // A story that cannot be shared does nothing here, and no analytics are recorded.
        if (!story.isShareable())
            return;
        Context context = App.getContext();
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, story.getTitle())
                .putExtra(Intent.EXTRA_TEXT, story.getShareUrl());

        // The receiver unregisters itself on its first broadcast, so each one records at most one
        // share.
        BroadcastReceiver onChosen = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.unregisterReceiver(this);
                App.getAnalytics().trackShare(story.getFeedId(), story, story.indexInTimeline);
            }
        };
        // RECEIVER_NOT_EXPORTED means only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(context, onChosen, new IntentFilter(SHARED_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
        // setPackage keeps the broadcast inside the app. Request code 0 with FLAG_UPDATE_CURRENT
        // reuses one PendingIntent across calls. FLAG_MUTABLE lets the chooser add its
        // chosen-component extra.
        PendingIntent chosen = PendingIntent.getBroadcast(context, 0, new Intent(SHARED_ACTION).setPackage(context.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        // This is recorded before the chooser starts, whether or not a target is later picked.
        App.getAnalytics().trackShareOpened(story.getFeedId(), story, story.indexInTimeline);
        start(Intent.createChooser(send, story.getTitle(), chosen.getIntentSender()));
    }

    public void addToCalendar(Story story)
    {
        if (!story.isCalendarEvent())
            return;
        // ACTION_INSERT opens the calendar app's editor prefilled with these fields, so the user
        // still confirms the event.
        start(new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, story.getTitle())
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, story.getStartDate())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, story.getEndDate())
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, story.isAllDay())
                .putExtra(CalendarContract.Events.EVENT_LOCATION, story.getLocation())
                .putExtra(CalendarContract.Events.DESCRIPTION, story.getDescription()));
    }

    /**
     * Uses the foreground activity when there is one, so the new screen joins that activity's
     * task.
     */
    private static void start(Intent intent)
    {
        Activity activity = App.foregroundActivity();
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK;
            // without it Android throws.
            App.getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
