/*
 * Starts a content server on a temporary directory whose timelines.json lists no timelines. It
 * then launches the tab screen and checks that the screen shows the no-timelines error text next
 * to the retry label. The server starts once before the class's tests and stops after all of them.
 */
package com.altero.pugpigbolt.start;

import static org.junit.Assert.assertNotNull;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.TabContainerActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import stubs.server.ContentServer;
import stubs.server.Host;

/** A catalog with no feeds: the tabs show that there is no content, with a retry. */
@RunWith(Host.Runner.class)
public class StartEmptyCatalogTest {
    private static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        File data = Files.createTempDirectory("empty-catalog").toFile();
        Files.writeString(new File(data, "timelines.json").toPath(), "{\"timelines\": []}");
        // begin starts serving the directory on ContentServer.PORT and returns the server, which
        // is kept so stopServer can end it.
        server = new ContentServer(data, ContentServer.PORT).begin();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void theTabsShowThatThereIsNoContentWithARetry() throws Exception {
        TabContainerActivity tabs = Host.launch(TabContainerActivity.class, Duration.ofSeconds(60));

        assertNotNull("TabContainerActivity shows", tabs);
        Host.assertShows(tabs, List.of(tabs.getString(R.string.timeline_loading_error_notimelines),
                tabs.getString(R.string.catalog_feed_loading_error_retry)));
    }
}
