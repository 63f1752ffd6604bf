package com.altero.pugpigbolt.start;

import static org.junit.Assert.assertNotNull;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.TabContainerActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.List;

import stubs.server.ContentServer;
import stubs.server.Host;
import stubs.server.Tls;

/** No content server at the start: the tabs show the catalog's error with a retry, which loads it once the server is back. */
@RunWith(Host.Runner.class)
public class StartServerDownTest {
    private ContentServer server;

    @After
    public void stopServer() {
        // Null when the test fails before the server is started.
        if (server != null) server.stop();
    }

    @BeforeClass
    public static void trustTheServer() throws Exception {
        Tls.trust(); // before the app makes its https client: the server is not up yet
    }

    @Test
    public void theTabsShowTheErrorAndTheRetryLoadsTheCatalog() throws Exception {
        TabContainerActivity tabs = Host.launch(TabContainerActivity.class, Duration.ofSeconds(60));
        assertNotNull("TabContainerActivity shows", tabs);
        String retry = tabs.getString(R.string.catalog_feed_loading_error_retry);
        // With no server the catalog never loads, so the ready timeout is reported.
        Host.assertShows(tabs, List.of(tabs.getString(R.string.timeline_loading_error_readytimeout), retry));

        // Started only after the error shows, so that the retry, not the launch, is what loads the
        // catalog.
        server = ContentServer.start();
        Host.viewWithText(tabs, retry).performClick();

        Host.assertShows(tabs, List.of("News", "Sport"));
    }
}
