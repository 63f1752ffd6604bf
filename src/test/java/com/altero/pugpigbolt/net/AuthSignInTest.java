/*
 * Drives Auth's account sign-in, token verification, logout and voucher redemption against a
 * ContentServer started for each test. Setup waits up to 30 s for the app's Auth to exist with
 * third-party auth enabled, then registers a listener that records every auth-change message,
 * turning null into an empty string. refusal() waits for the first non-empty message, which is how
 * failed sign-ins are observed. Some tests stop or restart the server part-way through, so the
 * server field may be null or replaced by the time teardown runs.
 */
package com.altero.pugpigbolt.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.BindException;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.ContentServer;
import stubs.server.Host;

/** Account sign-in and voucher redemption through Auth against the account server stand-in. */
@RunWith(Host.Runner.class)
public class AuthSignInTest {
    /**
     * This is null after a test has stopped the server itself, and teardown then skips it.
     */
    private ContentServer server;
    private Auth auth;
    /**
     * A copy-on-write list lets the test thread scan the messages while the listener appends to
     * them.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();

    @Before
    public void startApp() throws Exception {
        server = bound(ContentServer::start);
        assertTrue(Host.runUntil(() -> App.getAuth() != null && App.getAuth().isThirdPartyAuthEnabled(), Duration.ofSeconds(30)));
        auth = App.getAuth();
        // Null is stored as "" so every entry is non-null and refusal() can filter for real
        // messages.
        auth.addOnAuthChanged(4711, message -> messages.add(message == null ? "" : message));
    }

    /** Starts a server, waiting while another run on this machine holds its port. */
    public static ContentServer bound(Callable<ContentServer> start) throws Exception {
        for (int tries = 1; ; tries++)
            try {
                return start.call();
            } catch (BindException e) {
                if (tries == 90) throw e;
                Thread.sleep(2000);
            }
    }

    @After
    public void stopServer() {
        // The null check covers tests that stop the server and clear the field themselves.
        if (server != null)
            server.stop();
    }

    private void signIn(String username, String password) {
        HashMap<String, String> form = new HashMap<>();
        form.put("username", username);
        form.put("password", password);
        auth.login(form);
    }

    private String refusal() throws InterruptedException {
        assertTrue(Host.runUntil(() -> messages.stream().anyMatch(m -> !m.isEmpty()), Duration.ofSeconds(20)));
        // get() cannot fail here, because the assertion above has already waited for a non-empty
        // message.
        return messages.stream().filter(m -> !m.isEmpty()).findFirst().get();
    }

    @Test
    public void goodCredentialsSignInWithTheAccountsSubscriptionUntilLogout() throws Exception {
        // Before any sign-in, the subscriber status is expected to be None.
        assertEquals(Auth.VagueAuthState.None, auth.subscriberStatus());
        signIn("reader@example.com", "reader-pass");
        assertTrue(Host.runUntil(auth::isThirdPartySubscriptionActive, Duration.ofSeconds(20)));
        assertTrue(auth.isAuthorised());
        assertNotNull(auth.activeThirdPartyToken());
        assertEquals(Auth.VagueAuthState.ExistingSubscriber, auth.subscriberStatus());
        assertTrue(auth.isAuthorisedForFeed("news"));
        assertFalse(auth.requiresLogin());

        auth.logout();
        assertFalse(auth.isAuthorisedByThirdParty());
        assertNull(auth.activeThirdPartyToken());
        assertFalse(auth.isAuthorisedForFeed("news"));
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessage() throws Exception {
        signIn("reader@example.com", "not-the-password");
        assertEquals("Unknown account or wrong password", refusal());
        assertFalse(auth.isAuthorisedByThirdParty());
        assertNull(auth.activeThirdPartyToken());
    }

    @Test
    public void serverDownIsANetworkFailure() throws Exception {
        // With the server stopped first, the login request cannot connect, and the refusal should
        // be the app's network-failure string rather than a server message.
        server.stop();
        server = null;
        signIn("reader@example.com", "reader-pass");
        assertEquals(App.getContext().getString(R.string.pugpig_autherror_networkfailure), refusal());
        assertFalse(auth.isAuthorisedByThirdParty());
    }

    @Test
    public void entitlementFollowsTheAccountsStateAndIssues() throws Exception {
        signIn("lapsed@example.com", "lapsed-pass");
        // The lapsed account signs in but is expected to end as InactiveSubscriber, with no
        // access.
        assertTrue(Host.runUntil(() -> auth.subscriberStatus() == Auth.VagueAuthState.InactiveSubscriber, Duration.ofSeconds(20)));
        assertFalse(auth.hasAccess());
        auth.logout();

        signIn("editions@example.com", "editions-pass");
        assertTrue(Host.runUntil(auth::isThirdPartySubscriptionActive, Duration.ofSeconds(20)));
        // This account's entitlement covers the named issue only, not the "news" feed.
        assertTrue(auth.isAuthorisedForFeed("ed-2026-12"));
        assertFalse(auth.isAuthorisedForFeed("news"));
    }

    @Test
    public void aTokenTheServerNoLongerKnowsEndsTheSignIn() throws Exception {
        signIn("reader@example.com", "reader-pass");
        assertTrue(Host.runUntil(auth::isThirdPartySubscriptionActive, Duration.ofSeconds(20)));
        // A new account server has issued no tokens: verify and renew both refuse this one.
        server.stop();
        server = bound(ContentServer::start);
        auth.verifySubscriptions();
        assertTrue(Host.runUntil(() -> !auth.isAuthorisedByThirdParty(), Duration.ofSeconds(20)));
        assertFalse(auth.isThirdPartySubscriptionActive());
    }

    @Test
    public void aVoucherCodeGivesAccess() throws Exception {
        // A one-element array lets the callback lambda write the result. Null means no answer has
        // arrived yet.
        Boolean[] redeemed = new Boolean[1];
        HashMap<String, String> form = new HashMap<>();
        form.put("voucher", "BOLT-2026");
        auth.submitVoucherCodeRequest(form, ok -> redeemed[0] = ok);
        assertTrue(Host.runUntil(() -> redeemed[0] != null, Duration.ofSeconds(20)));
        assertTrue(redeemed[0]);
        assertTrue(auth.isAuthorisedByVoucher());
        assertTrue(auth.hasAccess());
        assertFalse(auth.isAuthorisedByThirdParty());

        form.put("voucher", "NO-SUCH-CODE");
        redeemed[0] = null;
        auth.submitVoucherCodeRequest(form, ok -> redeemed[0] = ok);
        // Objects.equals is used because redeemed[0] may still be null while the request runs.
        assertTrue(Host.runUntil(() -> Objects.equals(redeemed[0], false), Duration.ofSeconds(20)));
    }
}
