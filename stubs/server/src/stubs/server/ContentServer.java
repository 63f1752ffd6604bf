/*
 * Stand-in for the app's content server (its live domain and its config domain), which can't be
 * had here: a loopback HTTPS server that serves the files under a data directory
 * (stubs/server/data) on https://localhost:8443/, the address the stock config names. It serves
 * the catalog feed, stories feeds, story pages, editions, bolt_properties.json and the web pages
 * as files; it zips a directory for a request of <dir>.zip (the bundle.zip of a newer config
 * version); it answers /search/item/<feed>/<page>.json by looking the page up in that
 * feed's stories feed (a timeline's or an edition's); each page listed in a stories feed of the
 * catalog carries the x-pugpig-edition (its feed) and x-pugpig-page headers of the URL lookup. 404
 * for what is missing, ETag and Last-Modified with 304 answers. Its certificate is made at run
 * time (see Tls). The data: two timelines (news, sport, with one story locked by the paywall) and
 * a paid edition whose stories are all locked, and config version 2
 * (bolt/config/2/android/bundle: the stock config with login required), which
 * bolt_properties.json publishes.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ContentServer {
    public static final File DATA = new File("stubs/server/data");
    public static final int PORT = Integer.getInteger("content.port", 8443);
    /** The catalog feed: the stock config's "timelines" URL is https://localhost:8443 + CATALOG. */
    public static final String CATALOG = "/timelines.json";

    private static final Map<String, String> TYPES = Map.of("json", "application/json", "html", "text/html; charset=utf-8",
            "css", "text/css", "js", "application/javascript", "png", "image/png", "jpg", "image/jpeg", "zip", "application/zip");
    private static final List<String> URL_KEYS = List.of("url", "thumbnailurl", "alt_thumbnail_url", "alt_url", "pdf_url");

    private final Path root;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "content-server");
        t.setDaemon(true);
        return t;
    });

    public ContentServer(File root, int port) throws IOException {
        this.root = root.toPath().toAbsolutePath().normalize();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(Tls.serverContext()));
        server.setExecutor(executor);
        server.createContext("/", this::serve);
    }

    /** Serves stubs/server/data on localhost:PORT, with the account server under AccountServer.PATH. */
    public static ContentServer start() throws IOException {
        ContentServer server = new ContentServer(DATA, PORT);
        AccountServer.mountOn(server);
        return server.begin();
    }

    public ContentServer begin() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Another stand-in (e.g. the account server) served under a path of the same host. */
    public void mount(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    public String url(String path) {
        return "https://localhost:" + server.getAddress().getPort() + path;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            try {
                respond(exchange);
            } catch (RuntimeException | JSONException e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
            }
        }
    }

    private void respond(HttpExchange exchange) throws IOException, JSONException {
        String method = exchange.getRequestMethod();
        if (!method.equals("GET") && !method.equals("HEAD")) {
            exchange.getResponseHeaders().set("Allow", "GET, HEAD");
            send(exchange, 405, "text/plain", "Method not allowed".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        String path = exchange.getRequestURI().getPath();
        Path file = root.resolve(path.substring(1)).normalize();
        if (Files.isDirectory(file)) file = file.resolve("index.html");
        Path zipped = Path.of(file.toString().replaceAll("\\.zip$", ""));
        byte[] body = null;
        Instant modified = null;
        if (!file.startsWith(root)) {
            body = null; // outside the data directory: 404
        } else if (Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
            modified = Files.getLastModifiedTime(file).toInstant();
            Listed listed = find(l -> l.pageUrl().getPath().equals(path));
            if (listed != null) {
                exchange.getResponseHeaders().set("x-pugpig-edition", listed.feed());
                exchange.getResponseHeaders().set("x-pugpig-page", baseName(path));
            }
        } else if (path.endsWith(".zip") && Files.isDirectory(zipped)) {
            body = zip(zipped);
        } else if (path.startsWith("/search/item/")) {
            body = searchItem(path.substring("/search/item/".length()));
        }
        if (body == null) {
            send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8), null);
        } else {
            send(exchange, 200, TYPES.getOrDefault(extension(path), "application/octet-stream"), body, modified);
        }
    }

    private void send(HttpExchange exchange, int code, String type, byte[] body, Instant modified) throws IOException {
        var request = exchange.getRequestHeaders();
        var headers = exchange.getResponseHeaders();
        headers.set("Content-Type", type);
        if (code == 200) {
            CRC32 crc = new CRC32();
            crc.update(body);
            String etag = "\"" + Long.toHexString(crc.getValue()) + "-" + body.length + "\"";
            headers.set("ETag", etag);
            headers.set("Cache-Control", "no-cache");
            String since = request.getFirst("If-Modified-Since");
            if (modified != null) headers.set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(modified.atZone(ZoneOffset.UTC)));
            boolean unchanged = request.containsKey("If-None-Match")
                    ? request.getFirst("If-None-Match").contains(etag)
                    : since != null && modified != null && !ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME)
                            .toInstant().isBefore(modified.truncatedTo(ChronoUnit.SECONDS));
            if (unchanged) {
                exchange.sendResponseHeaders(304, -1);
                return;
            }
        }
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(code, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** The stories feed of <feed>/<page>.json: the story of that feed whose id or page file is <page>. */
    private byte[] searchItem(String rest) throws IOException, JSONException {
        String[] parts = rest.split("/");
        if (parts.length != 2 || !parts[1].endsWith(".json")) return null;
        String page = baseName(parts[1]);
        Listed listed = find(l -> parts[0].equals(l.feed())
                && (page.equals(l.story().optString("id")) || page.equals(baseName(l.story().optString("url")))));
        if (listed == null) return null;
        for (String key : URL_KEYS) {
            if (listed.story().has(key)) listed.story().put(key, listed.feedUrl().resolve(listed.story().getString(key)).toString());
        }
        return new JSONObject().put("stories", new JSONArray().put(listed.story())).toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A story of a catalog feed, with the feed's id and the URL of its stories feed. */
    private record Listed(String feed, URI feedUrl, JSONObject story) {
        URI pageUrl() {
            return feedUrl.resolve(story.optString("url"));
        }
    }

    /** The first story listed in a stories feed of the catalog that passes the test, or null. */
    private Listed find(Predicate<Listed> test) throws IOException, JSONException {
        URI catalogUrl = URI.create(url(CATALOG));
        JSONObject catalog = readJson(catalogUrl);
        JSONArray timelines = catalog == null ? null : catalog.optJSONArray("timelines");
        for (int i = 0; timelines != null && i < timelines.length(); i++) {
            JSONObject timeline = timelines.optJSONObject(i);
            if (timeline == null || timeline.optString("url").isEmpty()) continue;
            URI feedUrl = catalogUrl.resolve(timeline.optString("url"));
            JSONObject feed = readJson(feedUrl);
            JSONArray stories = feed == null ? null : feed.optJSONArray("stories");
            for (int j = 0; stories != null && j < stories.length(); j++) {
                JSONObject story = stories.optJSONObject(j);
                if (story == null || story.optString("url").isEmpty()) continue;
                Listed listed = new Listed(timeline.optString("id"), feedUrl, story);
                if (test.test(listed)) return listed;
            }
        }
        return null;
    }

    private JSONObject readJson(URI url) throws IOException, JSONException {
        Path file = root.resolve(url.getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) return null;
        return new JSONObject(Files.readString(file));
    }

    private static byte[] zip(Path dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(dir)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                ZipEntry entry = new ZipEntry(dir.relativize(file).toString().replace(File.separatorChar, '/'));
                entry.setTime(Files.getLastModifiedTime(file).toMillis());
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String baseName(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    private static String extension(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
    }
}
