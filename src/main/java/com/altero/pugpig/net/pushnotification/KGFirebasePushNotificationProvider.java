/*
 * Sets up Firebase push for the app and turns an incoming notification bundle into a deep-link
 * Uri. init makes sure the default Firebase app is running, logs the id passed to the instance ID
 * success callback, and makes the same FirebaseMessaging call for two names. It then returns
 * itself as the provider.
 */
package com.altero.pugpig.net.pushnotification;

import android.net.Uri;
import android.os.Bundle;

import c.b.a.d.j.f_2;

import com.google.firebase.c_2;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.p;
import com.google.firebase.messaging.FirebaseMessaging;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;

public class KGFirebasePushNotificationProvider implements KGPushProvider, KGPushNotificationProcess {

	// Initialises the default Firebase app if it has not been set up yet.
	private void startFirebase() {

		try {
			// If this call throws IllegalStateException, the fallback passes the application
			// context to c_2.m.
			c_2.h();
		} catch (IllegalStateException e) {
			c_2.m(Application.context());
		}

	}

	@Override
	public Object init(Dictionary args) {

		PPLog.Log("KGFirebasePushNotificationProvider: Starting up");
		startFirebase();

		// The callback only logs the id it reads from the result; the id is not kept here.
		FirebaseInstanceId.i().j().e(new f_2<p>() {
			@Override
			public void onSuccess(p result) {
				String newToken = result.getId();
				PPLog.Log("KGFirebasePushNotificationProvider: Token: %s",newToken);
			}
		});

		// The same call is made once with "contentpushes" and once with "Android".
		FirebaseMessaging.d().j("contentpushes");
		FirebaseMessaging.d().j("Android");

		return this;
	}

	@Override
	public Uri processNotification(Bundle notification) {

		Uri deepLinkUri = null;

		// Returns null for a null bundle or for one without a "deepLink" string. Uri.parse does
		// not validate its input, so any string gives a Uri.
		if (notification != null) {
			String deepLinkString = notification.getString("deepLink");

			if (deepLinkString != null) {
				deepLinkUri = Uri.parse(deepLinkString);
			}
		}

		return deepLinkUri;
	}
}
