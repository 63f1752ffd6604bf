/*
 * Tests a browser sign-in against a local account server. openSignIn builds the login intent with
 * a callback that records the error and sets a done flag. It checks that the activity hands the
 * sign-in page to the browser, then pauses and stops the activity. Each test then either delivers
 * the redirect through newIntent or brings the activity back without one.
 */
package com.altero.pugpigbolt.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.PugpigAuthorisation;
import com.altero.pugpig.net.auth.WebLoginProvider;
import com.altero.pugpig.net.auth.WebLoginProviderManagementActivity;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.AuthSignInTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.time.Duration;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubs.server.AccountServer;
import stubs.server.ContentServer;
import stubs.server.Host;

/**
 * A browser sign-in of an implicit-flow provider: the sign-in page opens in the browser, and the
 * callback redirect's token signs the account in; coming back without a redirect cancels.
 */
@RunWith(Host.Runner.class)
public class AuthWebLoginTest {
    private static final String Base = "https://localhost:8443" + AccountServer.PATH;
    private ContentServer server;
    private PugpigAuthorisation authorisation;
    /**
     * One-element arrays let the callback lambda store its outcome for the assertions.
     */
    private final AuthError[] result = new AuthError[1];
    private final boolean[] done = new boolean[1];

    @Before
    public void setUp() throws Exception {
        server = AuthSignInTest.bound(ContentServer::start);
        // The scheme, host, path and parameter name given here are the parts from which the first
        // test builds its callback URI.
        BoltConfig.WebAuthConfig config = new BoltConfig.WebAuthConfig("web", "ImplicitFlowWithRenewableAccessToken",
                new URL(Base), null, null, new URL(Base + "web_sign_in"), "boltauth", "signin", "/done", "token", false);
        authorisation = new PugpigAuthorisation();
        authorisation.initWithName("web", Base + "sign_in/?%s", Base + "renew_token/?token=%s", Base + "verify_subscription/?token=%s", "");
        authorisation.loginProvider = config.getLoginProvider();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private ActivityController<WebLoginProviderManagementActivity> openSignIn() {
        Intent intent = authorisation.loginIntent(App.getContext(), PugpigAuthorisation.AuthSessionType.signIn, error -> {
            result[0] = error;
            done[0] = true;
        });
        ActivityController<WebLoginProviderManagementActivity> controller =
                Robolectric.buildActivity(WebLoginProviderManagementActivity.class, intent).setup();
        Intent browser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Base + "web_sign_in", browser.getDataString());
        // loginNeedsRestart is true while the browser step is pending, and false once the redirect
        // has been handled.
        assertTrue(WebLoginProviderManagementActivity.loginNeedsRestart());
        // Pausing and stopping stands for the app going behind the browser.
        return controller.pause().stop();
    }

    @Test
    public void theRedirectsTokenSignsTheAccountIn() throws Exception {
        ActivityController<WebLoginProviderManagementActivity> controller = openSignIn();
        // What the sign-in page does in the browser: the account server issues the token.
        String token;
        // The test makes the browser's request itself: the account server answers with the token
        // wrapped in token tags, which the replace strips.
        try (Response reply = new OkHttpClient().newCall(new Request.Builder()
                .url(Base + "sign_in/?username=reader%40example.com&password=reader-pass").build()).execute()) {
            token = reply.body().string().replaceAll("</?token>", "");
        }
        // The token travels in the URI fragment and reaches the activity through newIntent, as a
        // returning redirect would.
        controller.newIntent(WebLoginProviderManagementActivity.createResponseHandlingIntent(App.getContext(),
                Uri.parse("boltauth://signin/done#token=" + token)));
        // The callback is waited for, up to 20 seconds, before its result is checked.
        assertTrue(Host.runUntil(() -> done[0], Duration.ofSeconds(20)));
        assertNull(result[0]);
        assertEquals(token, authorisation.activeToken());
        // A null error means success; the token then becomes active and the subscription counts as
        // purchased.
        assertTrue(authorisation.hasPurchasedSubscription());
        assertTrue(!WebLoginProviderManagementActivity.loginNeedsRestart());
    }

    @Test
    public void comingBackWithoutARedirectCancels() throws Exception {
        // Starting and resuming with no redirect delivered calls the callback before resume
        // returns, with a cancellation as the error.
        openSignIn().start().resume();
        assertTrue(done[0]);
        assertTrue(result[0].originalError() instanceof WebLoginProvider.CancelledException);
        assertNull(authorisation.activeToken());
    }
}
