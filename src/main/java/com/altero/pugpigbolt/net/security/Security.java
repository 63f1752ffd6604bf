package com.altero.pugpigbolt.net.security;

import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altero.pugpigbolt.android.AppBroadcastReceiver;

/**
 * The start-up gate: App waits for SecurityChecked before adding auth providers and finishing
 * start-up. App registers its receiver only after this constructor returns and LocalBroadcastManager
 * picks receivers when sending, so the broadcast is posted to the main looper, to run after that.
 */
public class Security {

    public Security(LocalBroadcastManager broadcastManager) {
        // The broadcast always goes out, with no extras. The action alone lets start-up continue.
        new Handler(Looper.getMainLooper()).post(() ->
                AppBroadcastReceiver.sendBroadcast(broadcastManager, AppBroadcastReceiver.Action.SecurityChecked, null));
    }
}
