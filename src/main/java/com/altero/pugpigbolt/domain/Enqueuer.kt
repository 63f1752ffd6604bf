package com.altero.pugpigbolt.domain

import com.altero.pugpig.util.ConditionLock
import com.altero.pugpigbolt.net.NewDownloader
import java.io.IOException
import java.util.concurrent.Semaphore
import kotlin.concurrent.withLock
import okhttp3.HttpUrl
import okhttp3.internal.closeQuietly

/**
 * Single thread that keeps at most capacity downloads running at once, taking URLs from a
 * deduplicated queue.
 */
class Enqueuer(
    capacity: Int,
    private val downloader: NewDownloader,
    private val delegate: Delegate
) : Thread("com.altero.editionlibrary.enqueuer") {

    interface Delegate {
        fun didDownload(url: HttpUrl, error: Throwable?)
    }

    private val semaphore = Semaphore(capacity)
    private val cv = ConditionLock()
    /**
     * A LinkedHashSet keeps insertion order, so first() is the oldest URL, and re-adding a queued
     * URL does not move it.
     */
    private val queue = mutableSetOf<HttpUrl>() // Order represents enQueuing
    private val inflightTasks = mutableSetOf<HttpUrl>()

    override fun run() {
        while (true) {
            // The permit is taken before the lock, so waiting for a free slot never blocks
            // addToQueue or cancel.
            semaphore.acquire() // Ensuring we don't exceed the capacity
            cv.withLock {
                // Loop guards against spurious wakeups and against cancel emptying the queue after
                // a signal.
                while (queue.size == 0) cv.await() // Will wait until there is an element
                val url = queue.first()
                queue.remove(url)
                inflightTasks.add(url)

                // The download is only started under the lock; completion runs later and takes the
                // lock again itself.
                downloader.download(url, onCompletion = { response, throwable ->
                    // Regardless of how the task completed, remove it from the
                    // inflight list and notify the delegate. An HTTP failure counts as an error
                    // too: the downloader hands it on as a response without one.

                    // Clean up.
                    response?.closeQuietly()
                    cv.withLock {
                        inflightTasks.remove(url)
                    }

                    // Increment the count of available permits and wake a thread
                    // if one is waiting up to capacity.
                    semaphore.release()

                    delegate.didDownload(url, throwable ?: response?.takeIf { !it.isSuccessful }?.let { IOException("HTTP ${it.code} for $url") })
                })
            }
        }
    }

    fun addToQueue(urls: Set<HttpUrl>) {
        cv.withLock {
            // Only add URLs that are not already inflight to the queue.
            urls.forEach {
                // A URL that is already downloading is skipped; once it completes it may be queued
                // again.
                if (!inflightTasks.contains(it)) queue.add(it)
            }

            // Only the enqueuer thread waits, so one signal is enough.
            cv.signal()
        }
    }

    fun cancel(urls: Set<HttpUrl>) {
        cv.withLock {
            urls.forEach {
                // Only queued URLs are removed; inflight downloads still finish and report to the
                // delegate.
                queue.remove(it)
            }
        }
    }
}
