/*
 * Shares an audio item through the system chooser.
 */
package com.altero.pugpigaudio.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.altero.pugpigaudio.domain.AudioItem;

public class ViewUtils {

    /**
     * Opens the system share sheet with the item's title and link.
     */
    public static void shareAudio(Context context, AudioItem audioItem) {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, audioItem.getTitle())
                .putExtra(Intent.EXTRA_TEXT, audioItem.getUserDefineUrl());
        Intent chooser = Intent.createChooser(send, audioItem.getTitle());
        // A context that is not an Activity, such as an application or service context, can start
        // an activity only in a new task.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
