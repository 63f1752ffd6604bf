/*
 * Checks catalog and stories feeds against a MockWebServer under Robolectric. The catalog helper
 * queues one response, builds a CatalogFeed on that URL with the app's downloader, and polls until
 * the feed has a state. The tests cover parsing that skips malformed entries; filtering by id,
 * group and purchase; failure results for an empty catalog and for a 503; and a stories fetch
 * whose read and saved state is written to files and announced by broadcast. Each test gets a
 * freshly started server, which is shut down afterwards.
 */
package com.altero.pugpigbolt.domain;

import static com.altero.pugpigbolt.NetTestSupport.awaitAppReady;
import static com.altero.pugpigbolt.NetTestSupport.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.net.Timeout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class CoreFeedsTest {

    /**
     * Entry "a" has a relative url, a store SKU and a tint colour. Entry "b" has an absolute url
     * on another host and the group "other". Entry "c" is paid. The entry without an id and the
     * bare number 5 are expected to be dropped, leaving a, b and c.
     */
    private static final String CATALOG = "{\"timelines\":["
            + "{\"id\":\"a\",\"url\":\"a.json\",\"title\":\"A\",\"store_identifiers\":{\"googleplay\":\"sku.a\"},\"theme\":{\"toolbar_tint_colour\":\"#ff0000\"}},"
            + "{\"id\":\"b\",\"url\":\"https://elsewhere.example/b.json\",\"groups\":[\"other\"]},"
            + "{\"id\":\"c\",\"url\":\"c.json\",\"cost\":\"paid\"},"
            + "{\"url\":\"no-id.json\"}, 5]}";
    /**
     * s2 has no url and 7 is not an object, so only s1 is expected to become a story.
     */
    private static final String STORIES = "{\"stories\":["
            + "{\"id\":\"s1\",\"url\":\"stories/s1.html\",\"title\":\"One\",\"prefetch\":[\"https://elsewhere.example/i.jpg\"]},"
            + "{\"id\":\"s2\",\"title\":\"No page\"}, 7]}";

    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        awaitAppReady();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private FeedResult catalog(String path, MockResponse response) {
        server.enqueue(response);
        CatalogFeed feed = new CatalogFeed(server.url(path), App.getDownloader());
        // poll waits up to 10 s for getSynchronousState to return a non-null result.
        return poll(feed::getSynchronousState, 10000);
    }

    private static List<String> ids(FeedResult result) {
        // Success maps to the feed identifiers in order and failure maps to null, so a failure
        // shows up as a mismatch against the expected list.
        return result.fold(success -> {
            List<String> ids = new ArrayList<>();
            for (FeedReference feed : success) ids.add(feed.identifier);
            return ids;
        }, failure -> null);
    }

    @Test
    public void catalogIsParsedAndFilteredPerTabAndAccess() {
        FeedResult all = catalog("/cat/timelines.json", new MockResponse().setBody(CATALOG));
        assertEquals(List.of("a", "b", "c"), ids(all));

        FeedReference a = all.filteredById("a").fold(success -> success.get(0), failure -> null);
        // The relative "a.json" resolves against the catalog URL /cat/timelines.json and gives
        // /cat/a.json.
        assertEquals(server.url("/cat/a.json").toString(), a.url.toString());
        assertEquals("sku.a", a.storeIdentifiers.get("googleplay"));
        // The catalog's "#ff0000" is expected to parse to Color.RED.
        assertEquals(Color.RED, a.getTheme().getToolbarTintColour());
        // The background colour is not set in the catalog, so it is expected to fall back to the
        // app theme's timeline-picker background.
        assertEquals(App.getTheme().getTimelinepicker_backgroundColour(), a.getTheme().getToolbarBackgroundColour());

        // A feed without groups shows in every timeline tab; a paid one only once it is bought.
        assertEquals(List.of("a"), ids(all.filteredAuthorisedOrderedFeedsForGroup("home")));
        // "b" belongs to "other" and "a" has no groups, so both appear. The paid "c" is absent
        // from either tab.
        assertEquals(List.of("a", "b"), ids(all.filteredAuthorisedOrderedFeedsForGroup("other")));
        // A known but unbought feed gives NO_AUTHORISED_FEEDS, whereas an unknown id gives
        // NO_FEEDS.
        assertEquals(new FeedFailure(FeedFailure.Type.NO_AUTHORISED_FEEDS, null, null), all.filteredById("c").filteredByAuthorisedFeeds());
        assertEquals(new FeedFailure(FeedFailure.Type.NO_FEEDS, null, null), all.filteredById("zzz"));
    }

    @Test
    public void catalogFailuresAreReported() {
        assertEquals(new FeedFailure(FeedFailure.Type.NO_FEEDS, null, null),
                catalog("/empty.json", new MockResponse().setBody("{\"timelines\":[]}")));
        // The status line carries no reason phrase, yet the failure is expected to hold "Service
        // Unavailable" along with 503.
        assertEquals(new FeedFailure(FeedFailure.Type.RESPONSE_UNSUCCESSFUL, 503, "Service Unavailable"),
                catalog("/down.json", new MockResponse().setStatus("HTTP/1.1 503 ")));
    }

    @Test
    public void storiesAreReadAndKeptAsReadAndSaved() throws Exception {
        FeedResult all = catalog("/feeds/timelines.json", new MockResponse().setBody(CATALOG));
        FeedReference a = all.filteredById("a").fold(success -> success.get(0), failure -> null);
        server.enqueue(new MockResponse().setBody(STORIES));
        AtomicReference<StoriesFeed.Response> response = new AtomicReference<>();
        // Timeout.distantFuture lets the fetch run without a time limit. The callback stores the
        // response for poll to pick up.
        StoriesFeed.fetch(a, Timeout.distantFuture, response::set);
        StoriesFeed.Response feed = poll(response::get, 10000);

        assertTrue(feed.isSuccessful());
        List<Story> articles = feed.getArticles();
        assertEquals(1, articles.size());
        Story story = articles.get(0);
        assertEquals("a", story.getFeedId());
        // "stories/s1.html" resolves against /feeds/a.json and gives /feeds/stories/s1.html.
        assertEquals(server.url("/feeds/stories/s1.html").toString(), story.getAbsoluteUrl());
        assertTrue(story.getPrefetchURLs().contains("https://elsewhere.example/i.jpg"));

        StoryManager.setStoryRead(story);
        assertTrue(StoryManager.hasReadStory(story));
        File files = App.getContext().getFilesDir();
        // The read record is expected to store the pair of feed id and story id as a JSON array.
        assertTrue(new String(Files.readAllBytes(new File(files, "read.json").toPath()), StandardCharsets.UTF_8).contains("[\"a\",\"s1\"]"));

        AtomicInteger updates = new AtomicInteger();
        // The receiver counts SavedTimelineUpdated broadcasts, so the test can check that both the
        // add and the remove announce themselves.
        AppBroadcastReceiver receiver = AppBroadcastReceiver.register(App.getContext(),
                AppBroadcastReceiver.Action.SavedTimelineUpdated, extras -> updates.incrementAndGet());
        try {
            StoryManager.addToSaved(story);
            assertTrue(StoryManager.isSaved(story.getXId()));
            // Saving is expected to write the story's page URL into the saved timeline file.
            assertTrue(new String(Files.readAllBytes(new File(files, "timelines/SavedTimeline.json").toPath()), StandardCharsets.UTF_8).contains("s1.html"));
            StoryManager.removeFromSaved(story);
            assertFalse(StoryManager.isSaved(story.getXId()));
            // The add and the remove should each produce one broadcast, so the test waits up to 5
            // s for the count to reach 2.
            assertNotNull(poll(() -> updates.get() == 2 ? true : null, 5000));
        } finally {
            // The receiver is unregistered in finally so it does not outlive this test.
            receiver.unregister();
        }
    }
}
