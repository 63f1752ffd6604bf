package com.altero.pugpig.net.pushnotification;

import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.v;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.util.PPDeepLinkUtils;
import com.altero.pugpig.util.PPLog;

import java.util.Map;

public class KGFirebaseMessagingService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(v remoteMessage) {

		PPLog.Log("KGFirebaseMessagingService: From: %s", remoteMessage.V());

		// Assumes the application delegate is an AppDelegate. Any other type throws
		// ClassCastException.
		KGPushProvider event = ((AppDelegate) Application.delegate()).pushProvider;

		if ((event instanceof KGFirebaseEvents)) {

			KGFirebaseEvents firebaseEvents = (KGFirebaseEvents) event;
			// When the provider reports the message as handled, both the default notification and
			// the deep-link handling are skipped.
			if (firebaseEvents.handleOnMessageReceived(remoteMessage)) {
				return;
			}
		}

		String title = null;
		String body = null;
		String deepLink = null;

		// Read title, body and deep link from the data payload.
		if (remoteMessage.i().size() > 0) {
			Map<String, String> data = remoteMessage.i();
			PPLog.Log("KGFirebaseMessagingService: Message data payload: %s", data);

			title = data.get("title");
			body = data.get("body");
			deepLink = data.get("deepLink");
		}

		// A notification payload overrides the title and body from the data payload.
		if (remoteMessage.W() != null) {
			title = remoteMessage.W().c();
			body = remoteMessage.W().a();
		}

		// A notification appears only when both title and body are present, always with id 101. A
		// message carrying only a deep link shows nothing.
		if (title != null && body != null) {
			Uri deepLinkUri = PPDeepLinkUtils.deepLinkClickedUri(deepLink);
			PPAppUtils.showNotification(101, title, body, null, deepLinkUri);
		}

		// This runs whether or not a notification was shown. The service starts only when a
		// non-null Uri results.
		Uri deepLinkUri = PPDeepLinkUtils.deepLinkReceivedUri(deepLink);
		if (deepLinkUri != null) {
			PPAppUtils.startAppService(deepLinkUri);
		}
	}

	@Override
	public void onNewToken(String s) {
		PPLog.Log("KGFirebaseMessagingService: Refreshed token: %s", s);

		KGPushProvider event = ((AppDelegate) Application.delegate()).pushProvider;

		if ((event instanceof KGFirebaseEvents)) {

			KGFirebaseEvents firebaseEvents = (KGFirebaseEvents) event;
			firebaseEvents.onTokenRefresh(s);
		}
	}
}
