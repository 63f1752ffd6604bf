/*
 * Runs the app's start against a content server that is started once for the class. One test
 * registers for the AppIsReady broadcast before launching the tab screen, then expects both the
 * broadcast and the catalog's News and Sport tabs. The other test waits for App to be ready and
 * moves the main looper past the delayed config check. It then waits for config version 2,
 * restarts, and expects the login screen, because that version requires login.
 */
package com.altero.pugpigbolt.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.ui.LoginActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.server.ContentServer;
import stubs.server.Host;

/** The start against the content server stand-in: the Application of the manifest, App, the launcher and its gates. */
@RunWith(Host.Runner.class)
public class StartTest {
    private static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ContentServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void theLauncherOpensTheTabsWithTheCatalogsFeedsOnceAppIsReady() throws Exception {
        AtomicBoolean ready = new AtomicBoolean();
        // Registered before the launch, so the broadcast cannot be missed while the launch waits
        // for readiness.
        AppBroadcastReceiver.register(RuntimeEnvironment.getApplication(), AppBroadcastReceiver.Action.AppIsReady, extras -> ready.set(true));

        TabContainerActivity tabs = Host.launch(TabContainerActivity.class, Duration.ofSeconds(60));

        assertNotNull("TabContainerActivity shows", tabs);
        assertTrue(ready.get());
        Host.assertShows(tabs, List.of("News", "Sport"));
    }

    @Test
    public void aLoginRequiredByAConfigUpdateOpensTheLoginScreenAtTheNextStart() throws Exception {
        assertTrue(Host.runUntil(App::isReady, Duration.ofSeconds(60)));
        assertFalse(App.getAuth().requiresLogin());
        // bolt_properties.json publishes config version 2 (which requires login); the check runs 15 s after ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(Host.runUntil(() -> App.activeConfigurationVersion() == 2, Duration.ofSeconds(30)));

        // The login screen is expected only after Host.restart, when the config in effect reports
        // version 2 and requires login.
        Host.restart();

        assertNotNull("LoginActivity shows", Host.launch(LoginActivity.class, Duration.ofSeconds(60)));
        assertEquals(2, App.getConfig().version);
        assertTrue(App.getAuth().requiresLogin());
    }
}
