/*
 * Bridges Firebase Cloud Messaging to the push provider held by App's analytics dispatcher.
 * Incoming messages and refreshed tokens are forwarded to it, and a tapped notification's extras
 * become a deep link, chosen by the provider when there is one.
 */
package com.altero.pugpigbolt.net.firebase;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.analytics.AnalyticsDispatcher;
import com.altero.pugpigbolt.net.analytics.Push;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives FCM messages and tokens and hands them to the configured push provider
 * (App.getAnalytics().pushDispatcher).
 */
public class AppFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Push push = pushDispatcher();
        // With no analytics dispatcher or no push provider the message is dropped; tokens below
        // are dropped the same way.
        if (push != null) push.onMessageReceived(remoteMessage);
    }

    @Override
    public void onNewToken(@NonNull String token) {
        Push push = pushDispatcher();
        if (push != null) push.onNewToken(token);
    }

    /** The deep link of a tapped notification: the "deepLink" extra, or null. */
    @Nullable
    public static Uri processLaunchNotification(@Nullable Bundle extras) {
        if (extras == null) return null;
        Push push = pushDispatcher();
        if (push != null) return push.getDeeplinkfromBundle(extras);
        // Without a provider, falls back to a plain "deepLink" string extra; a bundle without it
        // gives null.
        String deepLink = extras.getString("deepLink");
        return deepLink != null ? Uri.parse(deepLink) : null;
    }

    @Nullable
    private static Push pushDispatcher() {
        AnalyticsDispatcher analytics = App.getAnalytics();
        return analytics != null ? analytics.pushDispatcher : null;
    }
}
