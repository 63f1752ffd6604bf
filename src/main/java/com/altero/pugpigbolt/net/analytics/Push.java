package com.altero.pugpigbolt.net.analytics;

import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Push subscription support. Add a Firebase FCM Token listener to this.
 */
public interface Push {

    /**
     * Data payload key for the campaign, passed along with the notification pending intent.
     */
    String PUSH_CAMPAIGN = "PPCampaign";

    void onNewToken(String token);

    String getPushIdentifier();

    // get synchronous value from message payload by key
    String retrieveValueFromPayload(RemoteMessage remoteMessage, String key);

    /**
     * Handles an incoming push message.
     */
    void onMessageReceived(RemoteMessage remoteMessage);

    // Get a deep link from push notification coming from background
    Uri getDeeplinkfromBundle( Bundle bundle );
}
