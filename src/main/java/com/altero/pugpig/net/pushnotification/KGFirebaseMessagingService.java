package com.altero.pugpig.net.pushnotification;

import android.net.Uri;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.net.firebase.AppFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * The app's Firebase messaging service (the one declared in the manifest): the app's push provider
 * (App.getAnalytics().pushDispatcher, through AppFirebaseMessagingService) takes each message and
 * token; without one, a message with a title and body is shown here.
 */
public class KGFirebaseMessagingService extends AppFirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		App.getLog().i("KGFirebaseMessagingService: From: %s", remoteMessage.getFrom());

		// The push provider handles the message, and shows its own notification.
		if (App.getAnalytics() != null && App.getAnalytics().pushDispatcher != null) {
			super.onMessageReceived(remoteMessage);
			return;
		}

		String title = null;
		String body = null;
		String deepLink = null;

		// Read title, body and deep link from the data payload.
		if (remoteMessage.getData().size() > 0) {
			Map<String, String> data = remoteMessage.getData();
			App.getLog().i("KGFirebaseMessagingService: Message data payload: %s", data);

			title = data.get("title");
			body = data.get("body");
			deepLink = data.get("deepLink");
		}

		// A notification payload overrides the title and body from the data payload.
		if (remoteMessage.getNotification() != null) {
			title = remoteMessage.getNotification().getTitle();
			body = remoteMessage.getNotification().getBody();
		}

		// A notification appears only when both title and body are present, always with id 101. A
		// message carrying only a deep link shows nothing.
		if (title != null && body != null) {
			Uri deepLinkUri = deepLink != null ? Uri.parse(deepLink) : null;
			AppUtils.showNotification(this, 101, title, body, null, AppUtils.getNotificationPendingIntent(deepLinkUri, null));
		}
	}

	@Override
	public void onNewToken(String token) {
		App.getLog().i("KGFirebaseMessagingService: Refreshed token: %s", token);
		super.onNewToken(token);
	}
}
