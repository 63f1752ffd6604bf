/*
 * Tests store-based authorisation through Auth. Setup mounts the account handler on the content
 * server behind a wrapper that counts verify_subscription requests. It then waits until Auth
 * reports the store available and at least one store check has arrived. Each test adds a test
 * purchase to BillingClient, and teardown both stops the server and clears those purchases so they
 * do not carry into the next test.
 */
package com.altero.pugpigbolt.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.altero.pugpigbolt.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.server.AccountServer;
import stubs.server.ContentServer;
import stubs.server.Host;

/**
 * The Google Play store through Auth: the billing stand-in owns nothing, so the receipt check
 * answers unpaid; a purchase that the test makes is verified with the store check of the
 * account server stand-in.
 */
@RunWith(Host.Runner.class)
public class AuthStoreTest {
    private ContentServer server;
    private Auth auth;
    private final AtomicInteger storeChecks = new AtomicInteger();

    @Before
    public void startApp() throws Exception {
        server = AuthSignInTest.bound(() -> new ContentServer(ContentServer.DATA, ContentServer.PORT));
        AccountServer account = new AccountServer(ContentServer.DATA);
        // Each request goes to the account handler first and is then counted if its path ends with
        // the store-verification suffix.
        server.mount(AccountServer.PATH, exchange -> {
            account.handle(exchange);
            if (exchange.getRequestURI().getPath().endsWith("/googleplay/verify_subscription"))
                storeChecks.incrementAndGet();
        });
        // begin() comes after mount so the handler is in place before the app's first request.
        server.begin();
        assertTrue(Host.runUntil(() -> App.getAuth() != null && App.getAuth().isGoogleStoreAvailable() && storeChecks.get() >= 1,
                Duration.ofSeconds(30)));
        // The condition never holds, so this call simply waits 500 ms, and its result is ignored.
        Host.runUntil(() -> false, Duration.ofMillis(500)); // the reply is read
        auth = App.getAuth();
    }

    @After
    public void stop() {
        server.stop();
        BillingClient.clearTestPurchases();
    }

    @Test
    public void aStoreAccountThatOwnsNothingIsNotAuthorised() {
        assertTrue(auth.isStoreEnabled());
        assertFalse(auth.isAuthorisedByStore());
        assertFalse(auth.isAuthorised());
        assertEquals(Auth.VagueAuthState.None, auth.subscriberStatus());
    }

    @Test
    public void aSubscriptionBoughtIsVerifiedAndAuthorises() throws Exception {
        BillingClient.addTestPurchase(BillingClient.SkuType.SUBS, "bolt.monthly");
        assertTrue(Host.runUntil(auth::isAuthorisedByGoogleStore, Duration.ofSeconds(20)));
        assertEquals(Auth.VagueAuthState.GooglePlaySubscriber, auth.subscriberStatus());
        assertTrue(auth.hasAccess());
        // Setup already saw one check, so a count of at least 2 shows that the purchase triggered
        // its own verification.
        assertTrue(storeChecks.get() >= 2);
    }

    @Test
    public void aSingleIssueBoughtOpensThatIssueOnly() throws Exception {
        BillingClient.addTestPurchase(BillingClient.SkuType.INAPP, "ed-2026-12");
        assertTrue(Host.runUntil(() -> auth.isAuthorisedForFeed("ed-2026-12"), Duration.ofSeconds(20)));
        assertFalse(auth.isAuthorisedForFeed("news"));
        // A single-issue purchase opens that feed but is not expected to count as store
        // authorisation.
        assertFalse(auth.isAuthorisedByStore());
    }
}
