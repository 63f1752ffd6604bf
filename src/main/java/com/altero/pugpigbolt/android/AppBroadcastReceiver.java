/*
 * Sends and receives the app's in-process broadcasts through LocalBroadcastManager. Each Action
 * maps to its own intent action string. register copies the caller's handlers, subscribes to just
 * their actions and returns the receiver, which is later unregistered through the manager it
 * stored. sendBroadcast posts an Action, with optional extras, to every receiver registered for
 * it.
 */
package com.altero.pugpigbolt.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altero.pugpigbolt.util.IRunnableWith;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/** A receiver of the app's local broadcasts, running one handler per action on the main thread. */
public class AppBroadcastReceiver extends BroadcastReceiver
{
    public enum Action {
        SecurityChecked,
        AuthorisationUpdated,
        AppIsReady,
        ApplicationForegrounded,
        SessionExpired,
        EditionUpdate,
        SavedTimelineUpdated,
        StoryMarkedRead;

        String intentAction()
        {
            // E.g. EditionUpdate becomes "com.altero.pugpigbolt.EditionUpdate", so renaming a
            // constant changes its string.
            return "com.altero.pugpigbolt." + name();
        }
    }

    private final LocalBroadcastManager manager;
    private final Map<Action, IRunnableWith<Bundle>> handlers;

    private AppBroadcastReceiver(LocalBroadcastManager manager, Map<Action, IRunnableWith<Bundle>> handlers)
    {
        this.manager = manager;
        this.handlers = handlers;
    }

    public static AppBroadcastReceiver register(Context context, Map<Action, IRunnableWith<Bundle>> handlers)
    {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        // Because of the copy, later changes to the caller's map neither add handlers nor leave
        // the filter, built from these keys, out of step.
        AppBroadcastReceiver receiver = new AppBroadcastReceiver(manager, new HashMap<>(handlers));
        IntentFilter filter = new IntentFilter();
        for (Action action : receiver.handlers.keySet())
            filter.addAction(action.intentAction());
        manager.registerReceiver(receiver, filter);
        return receiver;
    }

    public static AppBroadcastReceiver register(Context context, Action action, IRunnableWith<Bundle> handler)
    {
        Map<Action, IRunnableWith<Bundle>> handlers = new EnumMap<>(Action.class);
        handlers.put(action, handler);
        return register(context, handlers);
    }

    public static void sendBroadcast(LocalBroadcastManager manager, Action action, @Nullable Bundle extras)
    {
        Intent intent = new Intent(action.intentAction());
        if (extras != null)
            intent.putExtras(extras);
        manager.sendBroadcast(intent);
    }

    public void unregister()
    {
        manager.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        for (Map.Entry<Action, IRunnableWith<Bundle>> entry : handlers.entrySet())
            if (entry.getKey().intentAction().equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                // Handlers never see null: an intent without extras gets an empty Bundle.
                entry.getValue().run(extras != null ? extras : new Bundle());
            }
    }
}
