/*
 * Tests the local WebServer proxy. It should forward a request to the source URL, keep serving the
 * stored reply after the source goes down, and answer 502 for a path never fetched. A port is held
 * open first, so the test can check that the server picks another port and that isProxyUrl rejects
 * URLs on the held port.
 */
package com.altero.pugpigbolt.net.noxy;

import static com.altero.pugpigbolt.NetTestSupport.awaitAppReady;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class NetWebServerTest {

    private final OkHttpClient client = new OkHttpClient();

    private Response get(String url) throws Exception {
        return client.newCall(new Request.Builder().url(url).build()).execute();
    }

    @Test
    public void servesTheSourceThroughTheCacheAndKeepsServingItOffline() throws Exception {
        awaitAppReady();
        MockWebServer source = new MockWebServer();
        source.enqueue(new MockResponse().setBody("<p>story</p>").setHeader("Content-Type", "text/html").setHeader("Cache-Control", "no-cache"));
        source.start();

        // The socket holds its port for the whole block, so a WebServer asked for that port must
        // bind elsewhere.
        try (ServerSocket taken = new ServerSocket()) {
            taken.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
            WebServer server = new WebServer(taken.getLocalPort(), source.url("/").toString()).startServer();
            assertNotEquals(taken.getLocalPort(), server.port);
            String local = server.getLocalBaseURL();
            assertTrue(WebServer.isProxyUrl(Uri.parse(local + "/s1.html")));
            assertFalse(WebServer.isProxyUrl(Uri.parse("http://127.0.0.1:" + taken.getLocalPort() + "/s1.html")));

            // The path and query are expected to reach the source unchanged, which the takeRequest
            // check below confirms.
            try (Response online = get(local + "/editions/s1.html?x=1")) {
                assertEquals(200, online.code());
                assertEquals("<p>story</p>", online.body().string());
                assertTrue(online.header("Content-Type").startsWith("text/html"));
            }
            assertEquals("/editions/s1.html?x=1", source.takeRequest().getPath());

            // The source is now gone, so the same URL can only be answered from the stored copy.
            source.shutdown();
            try (Response offline = get(local + "/editions/s1.html?x=1")) {
                assertEquals(200, offline.code());
                assertEquals("<p>story</p>", offline.body().string());
            }
            // This path was never fetched and has no source to reach, so the proxy is expected to
            // answer 502.
            try (Response missing = get(local + "/other.html")) {
                assertEquals(502, missing.code());
            }
        }
    }
}
