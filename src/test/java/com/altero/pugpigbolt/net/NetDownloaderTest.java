/*
 * Tests NewDownloader and Cache through CatalogFeed and StoriesFeed against a MockWebServer. The
 * first test shows a catalog being cached, revalidated with its ETag, and read again offline by a
 * new downloader on the same cache directory. The second test separates an HTTP error status from
 * a failed connection. The third fetches stories with the stale-fallback policy and expects the
 * first copy back when a later request is slow or answers 503. awaitState and fetch each poll up
 * to 10 s for a result.
 */
package com.altero.pugpigbolt.net;

import static com.altero.pugpigbolt.NetTestSupport.awaitAppReady;
import static com.altero.pugpigbolt.NetTestSupport.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.CatalogFeed;
import com.altero.pugpigbolt.domain.FeedFailure;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.FeedResult;
import com.altero.pugpigbolt.domain.FeedSuccess;
import com.altero.pugpigbolt.domain.StoriesFeed;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class NetDownloaderTest {

    private static final String CATALOG = "{\"timelines\":[{\"id\":\"news\",\"url\":\"news.json\",\"title\":\"News\"}]}";
    private static final String STORIES = "{\"stories\":[{\"id\":\"s1\",\"url\":\"s1.html\",\"title\":\"One\"}]}";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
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

    private static FeedResult awaitState(CatalogFeed feed) {
        return poll(feed::getSynchronousState, 10000);
    }

    @Test
    public void catalogIsCachedRevalidatedAndServedFromCacheWhenOffline() throws Exception {
        // The ETag "v1" together with no-cache means the copy is stored but must be revalidated
        // before it is used again.
        server.enqueue(new MockResponse().setBody(CATALOG).setHeader("ETag", "\"v1\"").setHeader("Cache-Control", "no-cache"));
        File dir = tmp.newFolder();
        HttpUrl url = server.url("/timelines.json");
        // The extra header given here is expected to be sent on the request, which is checked once
        // the first request is taken.
        NewDownloader downloader = new NewDownloader(new Cache(dir), Headers.of("X-Pugpig-Bolt-Reader", "true"));

        CatalogFeed feed = new CatalogFeed(url, downloader);
        FeedResult first = awaitState(feed);
        assertTrue(String.valueOf(first), first instanceof FeedSuccess);
        assertEquals("news", ((FeedSuccess) first).getFeeds().get(0).identifier);
        assertTrue(downloader.getCache().isInCache(url));
        assertEquals("true", server.takeRequest().getHeader("X-Pugpig-Bolt-Reader"));

        // A stale copy is revalidated with its ETag; the 304 is handed on as the cached 200 copy.
        server.enqueue(new MockResponse().setResponseCode(304));
        AtomicReference<String> body = new AtomicReference<>();
        // The callback formats the status code and body, or the exception text if reading fails,
        // so poll ends either way.
        downloader.download(url.toString(), (response, error) -> {
            try {
                body.set(response.code() + " " + DownloaderUtils.getBodyFromResponse(response));
            } catch (Exception e) {
                body.set(e.toString());
            }
        });
        // Even though the server replied 304, the caller is expected to see 200 with the original
        // body.
        assertEquals("200 " + CATALOG, poll(body::get, 10000));
        RecordedRequest revalidation = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("\"v1\"", revalidation.getHeader("If-None-Match"));

        // With the server gone, a new catalog over the same cache still shows the stored feeds.
        server.shutdown();
        // This downloader shares the same directory but sends no extra headers. With the server
        // down, only the stored copy can answer.
        CatalogFeed offline = new CatalogFeed(url, new NewDownloader(new Cache(dir), Headers.of()));
        assertTrue(awaitState(offline) instanceof FeedSuccess);
    }

    @Test
    public void catalogReportsHttpErrorsAndTransportFailures() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        // No cache directory is given here, and the 404 is expected to surface as a failure that
        // keeps its code.
        NewDownloader downloader = new NewDownloader(new Cache(null), Headers.of());
        FeedResult notFound = awaitState(new CatalogFeed(server.url("/timelines.json"), downloader));
        assertEquals(FeedFailure.Type.RESPONSE_UNSUCCESSFUL, ((FeedFailure) notFound).getType());
        assertEquals(Integer.valueOf(404), ((FeedFailure) notFound).getResponseCode());

        // The URL is taken before shutdown, so the feed targets a port that is now closed. That
        // gives RESPONSE_FAILED, a transport failure, rather than an HTTP status.
        HttpUrl gone = server.url("/timelines.json");
        server.shutdown();
        FeedResult failed = awaitState(new CatalogFeed(gone, downloader));
        assertEquals(FeedFailure.Type.RESPONSE_FAILED, ((FeedFailure) failed).getType());
    }

    @Test
    public void storiesFeedFallsBackToTheStaleCopyOnTimeoutAndServerError() throws Exception {
        server.enqueue(new MockResponse().setBody(CATALOG));
        // no-cache makes every later stories fetch go back to the server, which lets the next
        // responses test the fallback.
        server.enqueue(new MockResponse().setBody(STORIES).setHeader("Cache-Control", "no-cache"));
        FeedResult catalog = awaitState(new CatalogFeed(server.url("/timelines.json"), App.getDownloader()));
        FeedReference news = ((FeedSuccess) catalog).getFeeds().get(0);

        assertEquals("s1", fetch(news, Timeout.distantFuture).getFirstArticle().getId());

        // The headers are delayed by 3 s while the timeout is 1. The fetch must return within 2.5
        // s with the earlier s1 copy.
        server.enqueue(new MockResponse().setBody("{\"stories\":[]}").setHeadersDelay(3, TimeUnit.SECONDS));
        long start = System.currentTimeMillis();
        StoriesFeed.Response late = fetch(news, new Timeout(1));
        assertTrue(System.currentTimeMillis() - start < 2500);
        assertEquals("s1", late.getFirstArticle().getId());

        // A server error is also expected to fall back to the stored stories.
        server.enqueue(new MockResponse().setResponseCode(503));
        assertEquals("s1", fetch(news, Timeout.distantFuture).getFirstArticle().getId());
    }

    private static StoriesFeed.Response fetch(FeedReference feed, Timeout timeout) {
        AtomicReference<StoriesFeed.Response> result = new AtomicReference<>();
        StoriesFeed.fetch(feed, CachePolicy.HTTP_STANDARD_STALE_FALLBACK, timeout, result::set);
        StoriesFeed.Response response = poll(result::get, 10000);
        assertNotNull(response);
        // The response must be successful so that callers can read its first article.
        assertTrue(response.isSuccessful());
        return response;
    }
}
