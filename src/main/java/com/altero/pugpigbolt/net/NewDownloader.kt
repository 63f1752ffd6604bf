/*
 * download queues fetch on a thread pool. fetch reads the Cache and, by policy and freshness,
 * answers from the cached files, makes a plain or conditional request, or races the network
 * against a timer. network adds validators from the cached copy and enqueues an OkHttp call.
 * stored turns a 304 into the cached copy with merged, restamped metadata, and replaces a 200 body
 * with one read back from the stored file.
 */
package com.altero.pugpigbolt.net

import com.altero.pugpigbolt.util.IRunnableWith2
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.buffer
import okio.source

/**
 * Downloads over OkHttp through its own Cache: every 200 body is written to the cache before the
 * caller gets the response, and a 304 revalidation is handed on as the cached copy with code 200.
 * Callbacks run off the main thread, with a response whose body is unread (the caller closes it),
 * or with (null, error) on a transport failure.
 */
class NewDownloader(val cache: Cache, private val defaultHeaders: Headers) {

    /**
     * This client has no OkHttp cache configured, so all caching goes through Cache.
     */
    private val client = OkHttpClient()
    private val executor = Executors.newCachedThreadPool { Thread(it, "com.altero.bolt.downloader") }
    /**
     * A single thread only schedules timeouts and hands the work to the executor, so slow
     * callbacks never delay it.
     */
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "com.altero.bolt.downloader.timer") }

    fun download(
        url: HttpUrl,
        headers: Headers = Headers.headersOf(),
        cachePolicy: CachePolicy = CachePolicy.HTTP_STANDARD,
        timeout: Timeout = Timeout.distantFuture,
        onCompletion: (Response?, Throwable?) -> Unit,
        onUpdate: ((Response?, Throwable?) -> Unit)? = null
    ) {
        // Even cache hits call back on an executor thread, never on the caller's thread.
        executor.execute { fetch(url, headers, cachePolicy, timeout, onCompletion, onUpdate) }
    }

    fun download(url: String, cb: IRunnableWith2<Response, Exception>) =
        download(url, Headers.headersOf(), CachePolicy.HTTP_STANDARD, Timeout.distantFuture, cb)

    fun download(url: String, headers: Headers, cachePolicy: CachePolicy, timeout: Timeout, cb: IRunnableWith2<Response, Exception>) {
        val httpUrl = url.toHttpUrlOrNull()
        if (httpUrl == null) {
            // A malformed URL is also reported asynchronously, keeping the threading the same as a
            // real download.
            executor.execute { cb.run(null, IllegalArgumentException("Malformed URL: $url")) }
            return
        }
        // Only onCompletion is passed, so under STALE_WHILE_REVALIDATE the later network response
        // is simply closed. Throwables that are not Exceptions get wrapped.
        download(httpUrl, headers, cachePolicy, timeout, onCompletion = { response, error ->
            cb.run(response, if (error == null || error is Exception) error as Exception? else Exception(error))
        })
    }

    private fun fetch(url: HttpUrl, headers: Headers, policy: CachePolicy, timeout: Timeout,
                      onCompletion: (Response?, Throwable?) -> Unit, onUpdate: ((Response?, Throwable?) -> Unit)?) {
        val cached = cache.get(url)
        when {
            // With nothing cached, a request without validators is made whatever the policy.
            cached == null -> network(url, headers, null, onCompletion)
            policy == CachePolicy.STALE_WHILE_REVALIDATE -> {
                // The cached copy is delivered even when fresh, because this policy always goes to
                // the network as well.
                onCompletion(cachedResponse(url, cached), null)
                network(url, headers, cached) { response, error ->
                    if (onUpdate != null) onUpdate(response, error) else response?.close()
                }
            }
            // Freshness is checked only for the two HTTP_STANDARD policies.
            isFresh(cached) -> onCompletion(cachedResponse(url, cached), null)
            policy == CachePolicy.HTTP_STANDARD_STALE_FALLBACK -> {
                // The flag lets exactly one of the timer and the network reach onCompletion; the
                // loser's response is closed.
                val answered = AtomicBoolean()
                val answer = { response: Response?, error: Throwable? ->
                    if (answered.compareAndSet(false, true)) onCompletion(response, error) else response?.close()
                }
                // Re-reads the cache at answer time and falls back to the entry read at the start
                // if the files are gone.
                val stale = { answer(cachedResponse(url, cache.get(url) ?: cached), null) }
                // Timeout.distantFuture means no timer is scheduled.
                if (timeout.seconds < Timeout.distantFuture.seconds) {
                    // The timer hops to the executor. The get check skips building a stale
                    // response once the network has answered, and compareAndSet in answer still
                    // decides the race.
                    timer.schedule({ executor.execute { if (!answered.get()) stale() } }, timeout.millis(), TimeUnit.MILLISECONDS)
                }
                network(url, headers, cached) { response, error ->
                    if (response == null || response.code >= 500) {
                        response?.close()
                        stale()
                    } else {
                        answer(response, error)
                    }
                }
            }
            else -> network(url, headers, cached, onCompletion)
        }
    }

    /** A GET with the default headers, the extra ones and, given a cached copy, its validators. */
    private fun network(url: HttpUrl, headers: Headers, cached: Cache.Entry?, done: (Response?, Throwable?) -> Unit) {
        val request = Request.Builder().url(url).headers(defaultHeaders)
        // header() replaces, so an extra header overrides a default header with the same name.
        for ((name, value) in headers) request.header(name, value)
        // Validators are added last and override any If-None-Match or If-Modified-Since the caller
        // supplied.
        cached?.headers?.get("ETag")?.let { request.header("If-None-Match", it) }
        cached?.headers?.get("Last-Modified")?.let { request.header("If-Modified-Since", it) }

        client.newCall(request.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = done(null, e)

            override fun onResponse(call: Call, response: Response) {
                val result = try {
                    // A failed cache write closes the network response and is reported as (null,
                    // error).
                    stored(url, response, cached)
                } catch (e: IOException) {
                    response.close()
                    done(null, e)
                    return
                }
                done(result, null)
            }
        })
    }

    private fun stored(url: HttpUrl, response: Response, cached: Cache.Entry?): Response {
        if (response.code == 304 && cached != null) {
            response.close()
            val merged = cached.headers.newBuilder()
            // Headers from the 304 replace cached ones with the same name, such as a new Date or
            // ETag, and leave the rest.
            for ((name, value) in response.headers) merged[name] = value
            val now = System.currentTimeMillis()
            // If putMeta finds no body it returns null and the old entry is used. Timestamps are
            // set to now so the response reflects the revalidation.
            return cachedResponse(url, cache.putMeta(url, cached.code, cached.message, merged.build(), now) ?: cached, now)
        }
        // Any code other than 200 (or 304 with a cached copy), such as 206 or 404, is returned
        // unstored with its body unread.
        if (response.code != 200) return response
        val body = response.body ?: return response
        val entry = cache.put(url, response.code, response.message, response.headers, body.byteStream())
        // With no cache directory, put returns null without reading the stream, so the body is
        // buffered in memory instead.
        val newBody = if (entry != null) entry.body.source().buffer().asResponseBody(body.contentType(), entry.body.length())
                      else body.bytes().toResponseBody(body.contentType())
        response.close()
        // The status line and headers from the network are kept; only the body source changes.
        return response.newBuilder().body(newBody).build()
    }

    /**
     * The synthetic request carries only the URL. The body streams from the file and must be
     * closed by the caller.
     */
    private fun cachedResponse(url: HttpUrl, entry: Cache.Entry, receivedAt: Long = entry.storedAtMillis): Response =
        Response.Builder()
            .request(Request.Builder().url(url).build())
            .protocol(Protocol.HTTP_1_1)
            .code(entry.code)
            .message(entry.message.ifEmpty { "OK" })
            .headers(entry.headers)
            .body(entry.body.source().buffer().asResponseBody(entry.headers["Content-Type"]?.toMediaTypeOrNull(), entry.body.length()))
            .sentRequestAtMillis(receivedAt)
            .receivedResponseAtMillis(receivedAt)
            .build()

    /** Fresh per max-age, else Expires, else a tenth of the time since Last-Modified. */
    private fun isFresh(entry: Cache.Entry): Boolean {
        val control = CacheControl.parse(entry.headers)
        // no-cache or no-store always forces revalidation.
        if (control.noCache || control.noStore) return false
        // Uses the Date header when present, otherwise the time the entry was stored.
        val date = entry.headers.getDate("Date")?.time ?: entry.storedAtMillis
        val lifetime = when {
            // OkHttp reports -1 when max-age is absent; max-age=60 gives 60,000 ms.
            control.maxAgeSeconds >= 0 -> control.maxAgeSeconds * 1000L
            entry.headers.getDate("Expires") != null -> entry.headers.getDate("Expires")!!.time - date
            // Heuristic lifetime: a Last-Modified date ten days before the Date header gives one
            // day.
            entry.headers.getDate("Last-Modified") != null -> (date - entry.headers.getDate("Last-Modified")!!.time) / 10
            else -> 0L
        }
        // Age counts from storedAtMillis, so each 304 refresh restarts the lifetime.
        return System.currentTimeMillis() - entry.storedAtMillis < lifetime
    }
}
