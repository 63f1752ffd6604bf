/*
 * Tests how AnalyticsDispatcher forwards calls to its providers and how Firebase push callbacks
 * reach the app's push dispatcher. Recorder logs each call as a string, so the order and content
 * of calls can be compared per provider. The second test replaces
 * App.getAnalytics().pushDispatcher and restores the previous value in finally, so later tests see
 * the original.
 */
package com.altero.pugpigbolt.net.analytics;

import static com.altero.pugpigbolt.NetTestSupport.awaitAppReady;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.firebase.AppFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NetAnalyticsTest {

    /** Records what reaches it; claims links with the scheme "claimed". */
    static class Recorder extends AnalyticsProvider implements AnalyticsUserInfo, DeeplinkHandler {
        final List<String> calls = new ArrayList<>();

        Recorder() {
            // An empty config lets the recorder be built without provider settings.
            super(new BoltConfig.EmptyConfig());
        }

        @Override public void sendEvent(String category, String action, AnalyticsParam label, Map<String, String> params) {
            calls.add("event " + category + " " + action + " " + label.value);
        }
        @Override public void setScreen(Activity activity, String screenName, Map<String, String> params) {
            calls.add("screen " + screenName);
        }
        @Override public void setEnabled(boolean enabled) {
            calls.add("enabled " + enabled);
        }
        @Override public void setUserInfo(Map<String, String> user, Map<String, List<String>> tags) {
            // The name is looked up through UserDimension.stringValue. The test passes a key with
            // a "#3" suffix and expects "Ann", so the lookup must match that suffixed key.
            calls.add("user " + UserDimension.stringValue("http://schema.pugpig.com/user/name", user));
        }
        @Override public boolean openUri(Context context, Uri uri) {
            calls.add("open " + uri);
            // Only the "claimed" scheme counts as handled; every other link is refused after being
            // logged.
            return "claimed".equals(uri.getScheme());
        }
    }

    @Before
    public void setUp() {
        awaitAppReady();
    }

    @Test
    public void dispatcherForwardsToItsProvidersWhileEnabled() {
        AnalyticsDispatcher dispatcher = new AnalyticsDispatcher();
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        // Enabling happens before the providers are added, yet each records "enabled true" first,
        // so the dispatcher is expected to pass its current state to a newly added provider.
        dispatcher.setEnabled(true);
        dispatcher.addProvider(first);
        dispatcher.addProvider(second);

        dispatcher.sendEvent("BoltTap", "/Timeline", "Share", Collections.emptyMap());
        dispatcher.setUserInfo(Collections.singletonMap("http://schema.pugpig.com/user/name#3", "Ann"), Collections.emptyMap());
        // The first recorder claims this link, so the second is never asked.
        assertTrue(dispatcher.openUri(App.getContext(), Uri.parse("claimed://x")));
        assertFalse(dispatcher.openUri(App.getContext(), Uri.parse("https://example.org/")));

        assertEquals(List.of("enabled true", "event BoltTap /Timeline Share", "user Ann", "open claimed://x", "open https://example.org/"), first.calls);
        // The first provider that claims a link ends the search.
        assertEquals(List.of("enabled true", "event BoltTap /Timeline Share", "user Ann", "open https://example.org/"), second.calls);

        // After disabling, the event is expected not to reach the providers, so the last entry
        // stays "enabled false".
        dispatcher.setEnabled(false);
        dispatcher.sendEvent("BoltTap", "/Timeline", "Share", Collections.emptyMap());
        assertEquals("enabled false", first.calls.get(first.calls.size() - 1));
    }

    @Test
    public void pushMessagesAndTokensReachThePushProvider() {
        Bundle data = new Bundle();
        data.putString("from", "sender");
        data.putString("deepLink", "https://localhost:8443/s1.html");
        List<String> received = new ArrayList<>();
        Push previous = App.getAnalytics().pushDispatcher;
        try {
            // With no push dispatcher set, the deep link is expected to come straight from the
            // bundle's "deepLink" value, and a null bundle gives null.
            App.getAnalytics().pushDispatcher = null;
            assertEquals(Uri.parse("https://localhost:8443/s1.html"), AppFirebaseMessagingService.processLaunchNotification(data));
            assertNull(AppFirebaseMessagingService.processLaunchNotification(null));

            // The "push:" prefix in getDeeplinkfromBundle lets the last assertion show that a
            // configured dispatcher is used for launch notifications.
            App.getAnalytics().pushDispatcher = new Push() {
                @Override public void onNewToken(String token) { received.add("token " + token); }
                @Override public String getPushIdentifier() { return null; }
                @Override public String retrieveValueFromPayload(RemoteMessage message, String key) { return message.getData().get(key); }
                @Override public void onMessageReceived(RemoteMessage message) { received.add("message " + retrieveValueFromPayload(message, "deepLink")); }
                @Override public Uri getDeeplinkfromBundle(Bundle bundle) { return Uri.parse("push:" + bundle.getString("deepLink")); }
            };
            AppFirebaseMessagingService service = new AppFirebaseMessagingService();
            service.onNewToken("t1");
            // The RemoteMessage is built from the same bundle, so its data carries "deepLink".
            service.onMessageReceived(new RemoteMessage(data));
            assertEquals(List.of("token t1", "message https://localhost:8443/s1.html"), received);
            assertEquals(Uri.parse("push:https://localhost:8443/s1.html"), AppFirebaseMessagingService.processLaunchNotification(data));
        } finally {
            App.getAnalytics().pushDispatcher = previous;
        }
    }
}
