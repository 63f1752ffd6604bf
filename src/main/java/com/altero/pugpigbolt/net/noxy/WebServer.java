package com.altero.pugpigbolt.net.noxy;

import android.net.Uri;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.CachePolicy;
import com.altero.pugpigbolt.net.Timeout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The local HTTP server the web views load from: http://127.0.0.1:<port>/<path> answers with
 * <sourceBaseUrl>/<path>, fetched through App's NewDownloader, so cached copies (downloaded
 * editions) are served offline. GET and HEAD only; one request per connection.
 */
public class WebServer {

    /**
     * Static and volatile so isProxyUrl, which has no instance, sees from any thread the base URL
     * of whichever server started last.
     */
    private static volatile String runningBaseURL;

    /**
     * Holds the requested port until startServer runs, then the port actually bound, which differs
     * when the requested one was taken.
     */
    public int port;
    private final String sourceBaseUrl;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> new Thread(r, "com.altero.bolt.noxy"));

    public WebServer(int port, String sourceBaseUrl) {
        this.port = port;
        // One trailing slash is dropped because request paths begin with "/": ".../bolt/" plus
        // "/a.html" gives ".../bolt/a.html", not a double slash.
        this.sourceBaseUrl = sourceBaseUrl.endsWith("/") ? sourceBaseUrl.substring(0, sourceBaseUrl.length() - 1) : sourceBaseUrl;
    }

    /** Binds the port (another free one when it is taken) and accepts on a background thread. */
    public WebServer startServer() {
        ServerSocket server;
        try {
            server = bind(port);
        } catch (IOException taken) {
            try {
                // Port 0 lets the system choose any free port; if even that fails, start-up cannot
                // continue.
                server = bind(0);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot start local web server", e);
            }
        }
        port = server.getLocalPort();
        runningBaseURL = getLocalBaseURL();
        final ServerSocket listening = server;
        executor.execute(() -> {
            // A failed accept is logged and the loop tries again; it ends only once the server
            // socket is closed.
            while (!listening.isClosed()) {
                try {
                    Socket socket = listening.accept();
                    // Each connection gets its own thread from the cached pool, so a slow download
                    // does not hold up accepting other connections.
                    executor.execute(() -> serve(socket));
                } catch (IOException e) {
                    App.getLog().w("WebServer accept failed: %s", e);
                }
            }
        });
        return this;
    }

    public String getLocalBaseURL() {
        return "http://127.0.0.1:" + port;
    }

    /** True for a URL on the running local server. */
    public static boolean isProxyUrl(Uri uri) {
        String base = runningBaseURL;
        // Either loopback host name matches, but the port must equal the running one: after
        // falling back to port 41235, a URL on the originally requested port is not a proxy URL.
        return base != null && uri != null && "http".equals(uri.getScheme())
                && ("127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost()))
                && uri.getPort() == Uri.parse(base).getPort();
    }

    private static ServerSocket bind(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        return server;
    }

    private void serve(Socket socket) {
        try (Socket s = socket; OutputStream out = s.getOutputStream()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            if (requestLine == null) return;
            // Request headers are read and ignored up to the blank line; the upstream fetch is
            // made with empty headers.
            while (true) {
                String header = in.readLine();
                if (header == null || header.isEmpty()) break;
            }
            String[] parts = requestLine.split(" ");
            boolean head = parts[0].equals("HEAD");
            // Only targets starting with "/" are accepted: "GET /issue/1/index.html HTTP/1.1" maps
            // to sourceBaseUrl + "/issue/1/index.html", while an absolute URL or a missing target
            // gives null and a 400.
            HttpUrl source = parts.length > 1 && parts[1].startsWith("/") ? HttpUrl.parse(sourceBaseUrl + parts[1]) : null;
            if (!head && !parts[0].equals("GET")) {
                writeStatus(out, 405, "Method Not Allowed");
            } else if (source == null) {
                writeStatus(out, 400, "Bad Request");
            } else {
                relay(source, head, out);
            }
        } catch (IOException e) {
            App.getLog().d("WebServer: %s", e);
        }
    }

    private void relay(HttpUrl source, boolean head, OutputStream out) throws IOException {
        CompletableFuture<Response> answer = new CompletableFuture<>();
        // The callback's error argument is ignored, so only a null response leads to the 502
        // below. The wait on the future has no timeout of its own.
        App.getDownloader().download(source, Headers.of(), CachePolicy.HTTP_STANDARD_STALE_FALLBACK, Timeout.distantFuture,
                (response, error) -> {
                    answer.complete(response);
                    return Unit.INSTANCE;
                }, null);
        Response response;
        try {
            response = answer.get();
        } catch (Exception e) {
            response = null;
        }
        if (response == null) {
            writeStatus(out, 502, "Bad Gateway");
            return;
        }
        try (Response r = response) {
            ResponseBody body = r.body();
            long length = body != null ? body.contentLength() : 0;
            byte[] buffered = null;
            // An unknown length (-1, as with a chunked upstream) forces the whole body into memory
            // so an exact Content-Length can be sent; this happens for HEAD too.
            if (length < 0) {
                buffered = body.bytes();
                length = buffered.length;
            }
            StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(r.code()).append(' ').append(r.message().isEmpty() ? "OK" : r.message()).append("\r\n");
            for (int i = 0; i < r.headers().size(); i++) {
                String name = r.headers().name(i);
                // Framing headers are not copied: Content-Length and Connection are written fresh
                // below, and the body goes out as raw bytes of exactly the declared length.
                if (name.equalsIgnoreCase("Content-Length") || name.equalsIgnoreCase("Transfer-Encoding")
                        || name.equalsIgnoreCase("Content-Encoding") || name.equalsIgnoreCase("Connection")) continue;
                sb.append(name).append(": ").append(r.headers().value(i)).append("\r\n");
            }
            sb.append("Content-Length: ").append(length).append("\r\nConnection: close\r\n\r\n");
            out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
            // HEAD gets the same headers, including the body's length, but no body.
            if (!head && buffered != null) {
                out.write(buffered);
            } else if (!head && body != null) {
                byte[] chunk = new byte[16384];
                try (InputStream in = body.byteStream()) {
                    for (int n; (n = in.read(chunk)) != -1; ) out.write(chunk, 0, n);
                }
            }
            out.flush();
        }
    }

    private static void writeStatus(OutputStream out, int code, String message) throws IOException {
        out.write(("HTTP/1.1 " + code + " " + message + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}
