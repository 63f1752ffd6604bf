/*
 * Downloads a JSON feed of stories and hands the caller an immutable Response holding the stories,
 * the feed metadata and the HTTP status. A feed id is served from locally saved stories or looked
 * up in the catalog, then every network path goes through the private fetch. That fetch adds a
 * search-token header when an access token exists, parses the body and rewraps each story through
 * Story.annotate. Any failure is reported as Response.EMPTY rather than null. lookUp reads edition
 * and page headers from a URL, fetches the matching search feed and returns its first story that
 * has a URL.
 */
package com.altero.pugpigbolt.domain;

import android.text.TextUtils;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.CachePolicy;
import com.altero.pugpigbolt.net.DownloaderUtils;
import com.altero.pugpigbolt.net.Timeout;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Headers;
import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoriesFeed {

    private static final String TAG = "StoriesFeed";

    /**
     * Result of one feed request; the stories array is already in the annotated wrapper form that
     * Story reads.
     */
    public static class Response {

        public final HttpUrl url;
        public final URLRewriter urlRewriter;

        private final JSONArray stories;
        private final JSONObject metadata;

        private final long responseTimestamp;
        private final int responseCode;

        /**
         * Shared result for every failure: code 0 makes isSuccessful() false and hasChanged()
         * true, and both arrays are empty.
         */
        public static final Response EMPTY = new Response(null, null, new JSONArray(), new JSONObject(), 0, 0);

        private Response(HttpUrl url, URLRewriter urlRewriter, JSONArray stories, JSONObject metadata, long responseTimestamp, int responseCode) {

            this.url = url;
            // A null rewriter falls back to the app-wide one, including for EMPTY, which takes
            // whatever App returns when this class is first loaded.
            this.urlRewriter = urlRewriter != null ? urlRewriter : App.getURLRewriter();
            this.stories = stories;
            this.metadata = metadata;
            this.responseTimestamp = responseTimestamp;
            this.responseCode = responseCode;
        }

        /**
         * Entries with an empty url are skipped, so for [no url, url "a"] the second story is
         * returned; null when no entry has a url.
         */
        public Story getFirstArticle() {

            for (int index = 0; index < stories.length(); index++) {

                Story story = new Story(stories.optJSONObject(index));
                if (!TextUtils.isEmpty(story.getUrl())) return story;

            }

            return null;
        }

        /**
         * Same url filter as getFirstArticle but keeps all matches in feed order; an empty list,
         * not null, when none match.
         */
        public List<Story> getArticles() {

            List<Story> articles = new ArrayList<>();

            for (int index = 0; index < stories.length(); index++) {

                Story story = new Story(stories.optJSONObject(index));
                if (!TextUtils.isEmpty(story.getUrl())) {
                    articles.add(story);
                }
            }

            return articles;
        }

        public JSONArray getStories() {

            return stories;

        }

        /**
         * Unlike getArticles this yields every entry, including ones without a url, and next()
         * past the end returns null instead of throwing.
         */
        public Iterator<Story> getStoryList() {

            return new Iterator<Story>() {

                int index = 0;

                @Override
                public boolean hasNext() {

                    return index < stories.length();

                }

                @Override
                public Story next() {

                    if (!hasNext()) return null;

                    Story story = new Story(stories.optJSONObject(index));
                    index++;

                    return story;

                }
            };
        }

        public JSONObject getMetadata() {

            return metadata;

        }

        public long getResponseTimestamp() {

            return responseTimestamp;

        }

        public boolean isSuccessful() {

            return responseCode >= 200 && responseCode < 300;

        }

        /**
         * 304 means the cached copy is still current; any other code, including 0 from EMPTY,
         * counts as changed.
         */
        public boolean hasChanged() {

            return responseCode != 304;

        }

        /**
         * Built from the local saved store with code 200, so it is successful and changed but has
         * no url.
         */
        public static Response saved() {

            return new Response(null, null, StoryManager.getMarkedUpSavedStories(), new JSONObject(), 0, 200);

        }
    };

    /**
     * The callback gets null on a failed download, a missing edition or page header, or a search
     * feed with no story carrying a url.
     */
    public static void lookUp(final String url, final IRunnableWith<Story> with) {

        App.getDownloader().download(url, (response, error) -> {
            // Only the status and headers are read, so the body is closed at once.
            if (response != null) response.close();
            if (response == null || !response.isSuccessful()) {

                with.run(null);
                App.getLog().d("%s: lookup failed for %s - failed response", TAG, url);
                return;
            }

            String edition = response.header("x-pugpig-edition");
            String page = response.header("x-pugpig-page");

            if (TextUtils.isEmpty(edition) || TextUtils.isEmpty(page)) {
                App.getLog().d("%s: lookup failed for %s - reponse is missing required headers", TAG, url);
                with.run(null);
                return;
            }

            String resolvedURL = App.getSearchUrl(edition, page);
            // The edition is passed as the identifier, so annotated stories get the edition as
            // their feedid; no rewriter means the app default is used.
            fetch(edition, resolvedURL, null, CachePolicy.HTTP_STANDARD_STALE_FALLBACK, Timeout.distantFuture,
                    result -> {

                        Story story = result.getFirstArticle();
                        if (story != null) {
                            with.run(story);
                            App.getLog().d("%s: lookup returned successfully for %s", TAG, url);
                        } else {
                            with.run(null);
                            App.getLog().d("%s: lookup returned nothing for %s", TAG, url);
                        }
                    });
        });

    }

    /**
     * The saved feed is posted to the background executor so its callback is asynchronous like the
     * network path; an id the catalog cannot resolve yields EMPTY.
     */
    public static void fetch(String identifier, IRunnableWith<Response> with) {

        if (identifier.equals(StoryManager.getSavedFeedId())) {
            Response response = Response.saved();
            App.INSTANCE.backgroundExecutor.execute(() -> with.run(response));
        } else {
            App.getCatalogFeed().getFeedByFeedId(identifier, (feed) -> {
                if (feed != null) {
                    fetch(feed, Timeout.distantFuture, with);
                } else {
                    with.run(Response.EMPTY);
                }
            });
        }

    }

    public static void fetch(FeedReference reference, Timeout timeout, IRunnableWith<Response> with) {

        fetch(reference, CachePolicy.HTTP_STANDARD_STALE_FALLBACK, timeout, with);

    }

    /**
     * A null reference answers EMPTY at once, on the caller's thread.
     */
    public static void fetch(FeedReference reference, CachePolicy cachePolicy, Timeout timeout, IRunnableWith<Response> with) {

        if (reference == null) {
            with.run(Response.EMPTY);
        } else {
            fetch(reference.identifier, reference.url.toString(), reference.urlRewriter, cachePolicy, timeout, with);
        }

    }

    /**
     * Core download shared by all public fetch overloads; the callback runs exactly once on every
     * path below.
     */
    private static void fetch(String identifier, String url, URLRewriter urlRewriter, CachePolicy cachePolicy, Timeout timeout, IRunnableWith<Response> with) {

        final String accessToken = App.getAuth().collectionAccessToken;
        // The search-token header is sent only when the access token is non-empty.
        final Headers headers = !TextUtils.isEmpty(accessToken)
                ? Headers.of("x-pugpig-user-search-token", accessToken)
                : Headers.of();

        App.getDownloader().download(url, headers, cachePolicy, timeout, (response, error) -> {

            if (error != null) {
                App.getLog().d("%s: failed to fetch story from %s, reason - %s", TAG, url, error.getLocalizedMessage());
                with.run(Response.EMPTY);
                return;
            }

            // Any exception while reading the body is swallowed and treated the same as a missing
            // body.
            String body = null;
            try {
                body = DownloaderUtils.getBodyFromResponse(response);
            } catch (Throwable ignored) {
            }
            if (body == null) {
                App.getLog().d("%s: failed to fetch stories from %s, reason - no body in response", TAG, url);
                with.run(Response.EMPTY);
                return;
            }

            JSONObject root = JSONUtils.parse(body);
            JSONArray stories = root.optJSONArray("stories");
            JSONObject metadata = root.optJSONObject("metadata");
            // A missing metadata object becomes an empty one, so getMetadata never returns null
            // for a successful fetch.
            if (metadata == null) {
                metadata = new JSONObject();
            }

            // A body without a "stories" array fails the whole fetch, even when metadata is
            // present.
            if (stories == null) {
                App.getLog().d("%s: failed to fetch stories from %s, reason - empty body", TAG, url);
                with.run(Response.EMPTY);
                return;
            }

            // Each entry becomes a wrapper of x-id, entry, feedid, originalBaseURL and baseURL;
            // non-object items give null from optJSONObject and are dropped, so [obj, "x", obj]
            // yields two stories.
            JSONArray augmentedStories = new JSONArray();
            for (int index = 0; index < stories.length(); index++) {
                JSONObject story = stories.optJSONObject(index);
                story = Story.annotate(story, identifier, url);
                if (story != null) {
                    augmentedStories.put(story);
                }
            }

            // The timestamp is when the response arrived, which for a cached response is the
            // original receipt time kept with it.
            with.run(new Response(HttpUrl.parse(url), urlRewriter, augmentedStories, metadata, response.receivedResponseAtMillis(), response.code()));
            App.getLog().d("%s: successfully fetch stories from %s", TAG, url);

        });

    }
}
