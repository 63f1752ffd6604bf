/*
 * Sends analytics events and screen views to Firebase Analytics and handles Firebase push tokens
 * and messages. sendEvent and setScreen put fixed dimensions into a map, merge the caller's custom
 * parameters through addDimensions, turn the map into a Bundle and log it. On the way, escapedKey
 * and escapedValue rename keys and truncate keys and values. The latest push token is kept in a
 * field, and an incoming message with both a title and a body becomes a local notification.
 * setUserInfo maps user dimensions onto the Firebase user ID and user properties.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Firebase analytics
 */
public class AnalyticsFirebase extends AnalyticsProvider implements Push, AnalyticsUserInfo {

    private final FirebaseAnalytics analytics;
    private String firebaseFCMToken;

    /**
     * The longest key escapedKey returns, and also how many trailing characters escapedValue keeps
     * for audio play and pause labels.
     */
    private static final int MAX_KEY_LENGTH = 40;
    /**
     * The longest value escapedValue returns when it keeps the start of a value.
     */
    private static final int MAX_VALUE_LENGTH = 100;

    public AnalyticsFirebase(BoltConfig.EmptyConfig config) {
        super(config);

        analytics = FirebaseAnalytics.getInstance(App.getContext());
    }

    @Override
    public void setEnabled(boolean enabled)
    {
    }

    @Override
    public void sendEvent(String category, String action, Analytics.AnalyticsParam label, Map<String, String> customParameters) {

        Map<String, String> eventDimensions = new HashMap<>();
        if (label != null && !TextUtils.isEmpty(label.value)) {
            // Play and pause labels keep their last 40 characters instead of their first 100, so a
            // 50-character label loses its first 10.
            boolean selectEnd = category.equals(Analytics.EventName.BoltAudioPlay) || category.equals(Analytics.EventName.BoltAudioPause);
            eventDimensions.put("KGLabel", escapedValue(label.value, selectEnd));
        }

        if (!TextUtils.isEmpty(action)) {
            // The action is stored under the parameter name "category", while the category itself
            // becomes the event name.
            eventDimensions.put("category", escapedValue(action, false));
        }

        // Custom parameters are merged last, so a custom key "pugpigLabel", which escapes to
        // "KGLabel", replaces the label set above. customParameters must be non-null because
        // addDimensions iterates it directly.
        addDimensions(eventDimensions, customParameters);
        Bundle eventBundle = buildEventBundle(eventDimensions);

        // The event name also goes through escapedKey, so "BoltAudioPlay" is logged unchanged
        // while a longer name is cut to 40 characters.
        analytics.logEvent(escapedKey(category), eventBundle);
    }

    @Override
    public void setScreen(@NonNull Activity activity, @NonNull String screenName, Map<String, String> customParameters) {

        Map<String, String> eventDimensions = new HashMap<>();

        String name = escapedValue(screenName, false);

        // Add screen name and class
        eventDimensions.put("screen_name", name);
        eventDimensions.put("screen_class", name);

        addDimensions(eventDimensions, customParameters);
        Bundle eventBundle = buildEventBundle(eventDimensions);

        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, eventBundle);
    }

    // MARK: Push

    /**
     * Set the device token for push.
     */
    @Override
    public void onNewToken(String token) {
        // Only the latest token is kept, and getPushIdentifier returns null until the first token
        // arrives.
        this.firebaseFCMToken = token;
    }

    @Override
    public String getPushIdentifier() {
        return this.firebaseFCMToken;
    }

    @Override
    public String retrieveValueFromPayload(RemoteMessage message, String key)
    {
        return message.getData().get(key);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        App.getLog().i("KGFirebaseMessagingService: From: %s", remoteMessage.getFrom());

        // Check if message contains a notification payload.
        String dataTitle = null;
        String dataMessage = null;

        if (remoteMessage.getNotification() != null) {
            dataTitle = remoteMessage.getNotification().getTitle();
            dataMessage = remoteMessage.getNotification().getBody();
        }

        // Check if message contains a data payload.
        String deepLink = null;
        String campaign = null;
        // A title or body in the data payload overrides the notification payload's, and only the
        // data payload can supply a deep link or campaign.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            App.getLog().i("KGFirebaseMessagingService: Message data payload: %s", data);

            if (data.get("title") != null) dataTitle = data.get("title");
            if (data.get("body") != null) dataMessage = data.get("body");
            deepLink = data.get("deepLink");
            campaign = data.get(Push.PUSH_CAMPAIGN);
        }

        // Messages that lack either a title or a body show nothing, such as a data-only message
        // without "title" and "body" keys.
        if (dataTitle != null && dataMessage != null) {
            Uri deeplinkUri = (deepLink != null)? Uri.parse(deepLink) : null;
            sendNotification(dataTitle, dataMessage, deeplinkUri, campaign);
        }
    }

    // Shows a local notification that opens the deep link when tapped
    private void sendNotification(String title, String message, Uri deeplinkUri, String campaign) {
        App.getLog().i("Firebase custom notification: %s %s ; %s", title, message, deeplinkUri);
        AppUtils.showNotification(App.getContext(), 101, title, message, null, AppUtils.getNotificationPendingIntent(deeplinkUri, campaign));
    }

    // MARK: Helpers

    private Bundle buildEventBundle(Map<String, String> dimensions) {
        Bundle eventBundle = new Bundle();
        for (String key : dimensions.keySet())
        {
            String val = dimensions.get(key);

            if (val != null) {
                eventBundle.putString(key, val);
            }
        }
        return eventBundle;
    }

    private void addDimensions(Map<String, String> eventDimensions, Map<String, String> customParameters) {
        for(Map.Entry<String, String> entry : customParameters.entrySet()) {
            // The "#n" index suffix is dropped before escaping, so "pugpigEditionName#5" becomes
            // "pugpigEditionName" and then "KGEditionName".
            String key = escapedKey(Analytics.Dimension.stringDimensionFor(entry.getKey()));
            String value = entry.getValue();

            // Keys that escape to nothing are skipped, for example "#5" or "---", and so are null
            // values.
            if (!key.isEmpty() && value != null) {
                eventDimensions.put(key, escapedValue(value, false));
            }
        }
    }

    private static String escapedKey(String key) {
        // Keys with these prefixes are returned untouched, without character replacement or the
        // 40-character cut.
        if (key.startsWith("google_") || key.startsWith("ga_") || key.startsWith("firebase")) {
            return key;
        }

        if(key.startsWith(Analytics.Dimension.customAnalyticsDimensionPrefix)) {
            key =  "KGU_" + key.substring(Analytics.Dimension.customAnalyticsDimensionPrefix.length());
        }
        else if(key.startsWith(Analytics.CustomTagScheme)) {
            key =  "KGT_" + key.substring(Analytics.CustomTagScheme.length());
        }
        else if(key.startsWith("pugpig")) {
            // substring(6) removes exactly "pugpig", so "pugpigOrigin" becomes "KGOrigin".
            key =  "KG" + key.substring(6);
        }

        // Each character that is not a letter or digit becomes '_', and underscores are dropped
        // until a kept character exists. So "KGT_fav-topic" gives "KGT_fav_topic", while "_x"
        // gives "x".
        StringBuilder sb = new StringBuilder(key.length());
        for (int i = 0; i < key.length(); i++) {
            char currentCharacter = key.charAt(i);
            if (!Character.isLetterOrDigit(currentCharacter)) {
                currentCharacter = '_';
            }
            if (currentCharacter == '_' && sb.length() <= 0) {
                continue;
            }
            sb.append(currentCharacter);
        }
        key = sb.toString();

        // The cut is applied after renaming, so a long key loses its tail, not its "KG" prefix.
        if (key.length() > MAX_KEY_LENGTH) {
            key = key.substring(0, MAX_KEY_LENGTH);
        }

        return key;
    }

    private static String escapedValue(String value, boolean selectEnd) {
        // With selectEnd the last 40 characters are kept, otherwise the first 100; shorter values
        // pass through unchanged.
        if (selectEnd) {
            if (value.length() > AnalyticsFirebase.MAX_KEY_LENGTH) {
                value = value.substring(value.length() - AnalyticsFirebase.MAX_KEY_LENGTH);
            }
        }
        else {
            if (value.length() > AnalyticsFirebase.MAX_VALUE_LENGTH) {
                value = value.substring(0, AnalyticsFirebase.MAX_VALUE_LENGTH);
            }
        }

        return value;
    }

    @Override
    public Uri getDeeplinkfromBundle( Bundle bundle){
        if( bundle != null&&
                bundle.getString("deepLink") != null  ){
            return Uri.parse(bundle.getString("deepLink") );
        }
        return null;
    }

    @Override
    public void setUserInfo(Map<String, String> customAnalyticsDimensions, Map<String, List<String>> customTagDimensions) {

        for (Map.Entry<String, String> entry: customAnalyticsDimensions.entrySet()) {
            // The user ID key sets the Firebase user ID, and continue stops it from also being
            // stored as a user property.
            switch (entry.getKey()) {
                case "http://schema.pugpig.com/user/id":
                    analytics.setUserId(entry.getValue());
                    continue;
            }

            // Every other dimension becomes a user property, its key passed through
            // UserDimension.shortDimensionFor and then escapedKey.
            String key = escapedKey(UserDimension.shortDimensionFor(entry.getKey()));
            String value = entry.getValue();
            analytics.setUserProperty(key, value);
        }
    }
}
