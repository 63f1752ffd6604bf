/*
 * Sends and receives package-local broadcasts whose action strings come from the Action enum. send
 * builds the intent, getIntentFilter lists every action for registration, and onReceive maps an
 * incoming action back to its constant for the callback.
 */
package com.altero.pugpigaudio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receives the audio module's own broadcasts (sent to the app's package only) and hands each one
 * on as an Action.
 */
public class AudioActionBroadcastReceiver extends BroadcastReceiver {

    public enum Action {
        AudioNotificationPosted;

        String intentAction() {
            // The string is the prefix plus the constant's name, so renaming a constant changes
            // the broadcast it matches.
            return "com.altero.pugpigaudio.action." + name();
        }
    }

    public interface Callback {
        void onAction(Action action);
    }

    private final Callback callback;

    public AudioActionBroadcastReceiver(Callback callback) {
        this.callback = callback;
    }

    public static void send(Context context, Action action) {
        // setPackage limits delivery to the app's own components.
        context.sendBroadcast(new Intent(action.intentAction()).setPackage(context.getPackageName()));
    }

    public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        for (Action action : Action.values()) {
            filter.addAction(action.intentAction());
        }
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        for (Action action : Action.values()) {
            // An intent whose action matches no constant, or has no action, produces no callback.
            if (action.intentAction().equals(intent.getAction())) {
                callback.onAction(action);
            }
        }
    }
}
