/*
 * Names each URL's two files by the SHA-1 hex of the URL string. put streams the body into a
 * temporary file, renames it over the body file, then calls putMeta. putMeta writes the JSON
 * metadata the same way, sets the body's modification time to the stored time, and returns a fresh
 * get. Eviction sorts by those modification times, so the time of storing or revalidating decides
 * what goes first.
 */
package com.altero.pugpigbolt.net;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Headers;
import okhttp3.HttpUrl;

/**
 * On-disk store of response bodies keyed by URL: "<sha1>.body" holds the body and "<sha1>.meta"
 * the status line and headers. With a null directory it is an empty cache that stores nothing.
 */
public class Cache {

    /** A stored response. */
    public static final class Entry {
        public final int code;
        public final String message;
        public final Headers headers;
        public final long storedAtMillis;
        /**
         * This is the body file itself, not a copy: a later put for the same URL replaces it, and
         * eviction deletes it.
         */
        public final File body;

        Entry(int code, String message, Headers headers, long storedAtMillis, File body) {
            this.code = code;
            this.message = message;
            this.headers = headers;
            this.storedAtMillis = storedAtMillis;
            this.body = body;
        }
    }

    @Nullable private final File dir;

    public Cache(@Nullable File dir) {
        this.dir = dir;
        // Creating the directory up front gives createTempFile in put and putMeta a place to
        // write.
        if (dir != null) dir.mkdirs();
    }

    public boolean isInCache(HttpUrl url) {
        // Both files are required, so a body left without metadata by an interrupted put counts as
        // absent.
        return dir != null && file(url, ".body").exists() && file(url, ".meta").exists();
    }

    @Nullable
    public Entry get(HttpUrl url) {
        if (!isInCache(url)) return null;
        try {
            JSONObject meta = new JSONObject(new String(Files.readAllBytes(file(url, ".meta").toPath()), StandardCharsets.UTF_8));
            Headers.Builder headers = new Headers.Builder();
            JSONArray list = meta.getJSONArray("headers");
            // Headers are stored as a flat name, value, name, value array. The i + 1 bound skips
            // an unpaired trailing name; for example, a length of 5 reads pairs at 0 and 2 and
            // ignores index 4.
            for (int i = 0; i + 1 < list.length(); i += 2) {
                // addUnsafeNonAscii accepts non-ASCII values that the plain add would reject.
                headers.addUnsafeNonAscii(list.getString(i), list.getString(i + 1));
            }
            // The message is optional and defaults to an empty string. A missing code or storedAt
            // throws JSONException, which is treated as a miss.
            return new Entry(meta.getInt("code"), meta.optString("message"), headers.build(), meta.getLong("storedAt"), file(url, ".body"));
        } catch (IOException | JSONException e) {
            // Unreadable or malformed metadata is treated as a cache miss rather than an error.
            return null;
        }
    }

    /**
     * Writes the body (read to its end) and then the metadata, each through a temporary file
     * renamed into place. Returns the stored entry, or null when there is no directory.
     */
    @Nullable
    public Entry put(HttpUrl url, int code, String message, Headers headers, InputStream body) throws IOException {
        if (dir == null) return null;
        File bodyFile = file(url, ".body");
        // The temporary file lives in the cache directory, so the rename stays on one file system.
        File tmp = File.createTempFile("dl-", ".tmp", dir);
        try (OutputStream out = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[16384];
            // The body is read to its end, but the caller's stream is left open.
            for (int n; (n = body.read(buffer)) != -1; ) out.write(buffer, 0, n);
        } catch (IOException e) {
            // A failed copy removes the partial temporary file and leaves any earlier body file in
            // place.
            tmp.delete();
            throw e;
        }
        if (!tmp.renameTo(bodyFile)) {
            tmp.delete();
            throw new IOException("Cannot store " + bodyFile);
        }
        // The body is in place at this point, so the body-exists check in putMeta passes.
        return putMeta(url, code, message, headers, System.currentTimeMillis());
    }

    /** Replaces the stored headers and time, keeping the body (after a 304 revalidation). */
    @Nullable
    public Entry putMeta(HttpUrl url, int code, String message, Headers headers, long storedAtMillis) throws IOException {
        // Without a body no metadata is written, so a metadata file never exists alone.
        if (dir == null || !file(url, ".body").exists()) return null;
        JSONArray list = new JSONArray();
        for (int i = 0; i < headers.size(); i++) {
            // Repeated header names stay as separate pairs, in their original order.
            list.put(headers.name(i)).put(headers.value(i));
        }
        JSONObject meta = new JSONObject();
        try {
            meta.put("url", url.toString()).put("code", code).put("message", message)
                    .put("storedAt", storedAtMillis).put("headers", list);
        } catch (JSONException e) {
            // The JSON error is wrapped so callers only have to handle IOException.
            throw new IOException(e);
        }
        File tmp = File.createTempFile("meta", ".tmp", dir);
        Files.write(tmp.toPath(), meta.toString().getBytes(StandardCharsets.UTF_8));
        if (!tmp.renameTo(file(url, ".meta"))) {
            tmp.delete();
            throw new IOException("Cannot store metadata of " + url);
        }
        // Stamping the stored time makes a revalidated entry count as newest during eviction.
        file(url, ".body").setLastModified(storedAtMillis);
        // Returns the entry as read back from disk, which is null if the metadata cannot be
        // parsed.
        return get(url);
    }

    /**
     * Deletes the oldest stored bodies (by time stored) until the total is at most maxBytes. URLs
     * in keep are never removed.
     */
    public void reduceCacheSizeByRemovingOldestItems(long maxBytes, Set<HttpUrl> keep) {
        if (dir == null) return;
        // listFiles returns null when the directory cannot be listed; that case and a null
        // directory both leave the cache untouched.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".body"));
        if (files == null) return;
        Set<String> kept = new HashSet<>();
        for (HttpUrl url : keep) kept.add(key(url) + ".body");

        long total = 0;
        List<File> removable = new ArrayList<>();
        for (File f : files) {
            // The total counts every body, kept ones included, while metadata sizes are left out.
            // With maxBytes 10, a kept body of 8, and removable bodies of 3 (older) and 4, the
            // total of 15 drops to 12 and then 8. Kept bodies alone can keep the total above
            // maxBytes.
            total += f.length();
            if (!kept.contains(f.getName())) removable.add(f);
        }
        // Oldest modification time first.
        removable.sort((a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File f : removable) {
            if (total <= maxBytes) break;
            total -= f.length();
            String name = f.getName();
            // Drops the five-character ".body" suffix to name the metadata file. Deleting the
            // metadata first makes the entry a miss at once.
            new File(dir, name.substring(0, name.length() - 5) + ".meta").delete();
            f.delete();
        }
    }

    private File file(HttpUrl url, String suffix) {
        return new File(dir, key(url) + suffix);
    }

    private static String key(HttpUrl url) {
        try {
            // The key hashes the full URL string, so URLs that differ only in their query get
            // separate entries.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
