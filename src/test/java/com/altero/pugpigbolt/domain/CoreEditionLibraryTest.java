/*
 * Checks that the edition library drops editions by last-read age and reports a failed download,
 * both against the running app. The first test sets a seven-day archive period, seeds a last-read
 * time ten days old for "old", runs garbage collection, and checks that "old" and its last-read
 * entry are gone while the newly downloaded "fresh" stays. The second test serves a one-edition
 * catalog from a temporary directory and follows the WorkManager job for that edition until it
 * finishes. Both tests wait for the app to be ready and then poll, because the work finishes on
 * other threads.
 */
package com.altero.pugpigbolt.domain;

import static com.altero.pugpigbolt.NetTestSupport.awaitAppReady;
import static com.altero.pugpigbolt.NetTestSupport.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.DownloadMethod;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.server.ContentServer;
import stubs.server.Host;
import stubs.server.Tls;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;

@RunWith(Host.Runner.class)
public class CoreEditionLibraryTest {

    @BeforeClass
    public static void trustTheServer() throws Exception {
        Tls.trust(); // before the app makes its https client
    }

    @Test
    public void editionsUnreadForTheArchivePeriodAreRemoved() {
        awaitAppReady();
        EditionLibrary library = App.getEditionLibrary();
        library.setAutoArchivePeriod(Period.ofDays(7));
        assertEquals(Period.ofDays(7), library.getAutoArchivePeriod());

        // "fresh" is downloaded now; "old" was last read ten days ago.
        library.download("fresh", DownloadMethod.User);
        Dictionary lastRead = new UserDefaults().dictionaryForKey(EditionLibrary.LAST_READ_PREFERENCE_KEY);
        // The stored value is a list holding one epoch-millisecond string. 10 × 86,400,000 ms is
        // ten days, which is beyond the seven-day period set above, so "old" is due for removal.
        lastRead.setObject(new ArrayList<>(List.of(String.valueOf(System.currentTimeMillis() - 10 * 86_400_000L))), "old");
        UserDefaults defaults = new UserDefaults();
        // Writing the dictionary back under the same key and calling synchronize persists it
        // before garbage collection reads it.
        defaults.setObject(lastRead, EditionLibrary.LAST_READ_PREFERENCE_KEY);
        defaults.synchronize();
        // This marks "old" as downloaded so collection has something to remove. The test relies on
        // the returned set being the library's own set.
        library.getDownloadedIdentifiers().add("old");

        File userState = new File(App.getContext().getFilesDir(), "editionUserState.json");
        // The file is deleted first so that its reappearance shows this run's collection has
        // finished.
        userState.delete();
        library.runGarbageCollection();
        // The user state is written once the whole last-read list has been gone through.
        assertNotNull(poll(() -> userState.exists() ? true : null, 10000));
        assertFalse(library.getDownloadedIdentifiers().contains("old"));
        assertTrue(library.getDownloadedIdentifiers().contains("fresh"));
        assertFalse(new UserDefaults().dictionaryForKey(EditionLibrary.LAST_READ_PREFERENCE_KEY).allKeys().contains("old"));
    }

    @Test
    public void anEditionWithAPageTheServerLacksEndsAsFailed() throws Exception {
        Path data = Files.createTempDirectory("edition");
        // The catalog has a single edition-type timeline, "ed", whose url resolves against the
        // served directory.
        Files.writeString(data.resolve("timelines.json"), "{\"timelines\":[{\"id\":\"ed\",\"url\":\"ed.json\",\"collection_type\":\"edition\"}]}");
        // The story prefetches two pages, but only p1.html is written below, so the server lacks
        // gone.html.
        Files.writeString(data.resolve("ed.json"), "{\"stories\":[{\"id\":\"p1\",\"url\":\"p1.html\","
                + "\"prefetch\":[\"https://localhost:8443/p1.html\",\"https://localhost:8443/gone.html\"]}]}");
        Files.writeString(data.resolve("p1.html"), "<p>One</p>");
        ContentServer server = new ContentServer(data.toFile(), ContentServer.PORT).begin();
        try {
            awaitAppReady();
            App.getCatalogFeed().update();
            assertNotNull(poll(() -> App.getCatalogFeed().getFeedByFeedIdSynchronously("ed"), 20000));
            App.getEditionLibrary().download("ed", DownloadMethod.User);
            // The lambda returns null until the unique work "BoltDownload-ed" exists and is in a
            // finished state, so poll waits up to 20 s for an end state.
            WorkInfo.State state = poll(() -> {
                try {
                    List<WorkInfo> work = WorkManager.getInstance(App.getContext()).getWorkInfosForUniqueWork("BoltDownload-ed").get();
                    return work.isEmpty() || !work.get(0).getState().isFinished() ? null : work.get(0).getState();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }, 20000);
            assertEquals(WorkInfo.State.FAILED, state);
            // Progress counts three items: the feed, p1 and gone. Two of them fetched gives 2/3,
            // compared within 1e-9.
            assertEquals("the feed and the page fetched count, the missing page not", 2 / 3.0, App.getEditionLibrary().progress("ed").getSecond(), 1e-9);
        } finally {
            // The server is stopped in finally so its port is freed even when an assertion fails.
            server.stop();
        }
    }
}
