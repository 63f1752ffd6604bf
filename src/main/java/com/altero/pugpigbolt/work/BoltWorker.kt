/*
 * Runs on WorkManager's worker thread. doWork refreshes the catalog, starts one stories fetch per
 * feed that the catalog lists, and blocks on a latch until their callbacks have run or ten minutes
 * pass. A fetch that succeeds for a feed whose identifier is in the edition library's downloaded
 * set also prefetches that edition. startBackgroundUpdate registers the schedule under a fixed
 * unique name.
 */
package com.altero.pugpigbolt.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.domain.FeedSuccess
import com.altero.pugpigbolt.domain.StoriesFeed
import com.altero.pugpigbolt.net.CachePolicy
import com.altero.pugpigbolt.net.DownloadMethod
import com.altero.pugpigbolt.net.Timeout
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Periodic background refresh: updates the catalog, refreshes every feed's stories into the cache,
 * and tops up the assets of downloaded editions (DownloadMethod.Heuristic).
 */
class BoltWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // Retry hands the run back to WorkManager to try again later while the app is still
        // starting.
        if (!App.isReady()) return Result.retry()
        val catalog = App.getCatalogFeed()
        catalog.update()
        // If the catalog state is not a FeedSuccess there is nothing to fetch, and the run still
        // counts as a success.
        val feeds = (catalog.synchronousState as? FeedSuccess)?.feeds ?: return Result.success()
        val library = App.getEditionLibrary()
        val pending = CountDownLatch(feeds.size)
        for (feed in feeds) {
            StoriesFeed.fetch(feed, CachePolicy.HTTP_STANDARD, Timeout.distantFuture) { response ->
                if (response.isSuccessful && library.downloadedIdentifiers.contains(feed.identifier)) {
                    library.prefetch(feed.identifier, DownloadMethod.Heuristic)
                }
                // Counted down in every callback, successful or not, so a failed fetch doesn't
                // hold the latch open.
                pending.countDown()
            }
        }
        pending.await(10, TimeUnit.MINUTES)
        // The remaining latch count is the number of callbacks still outstanding: with 5 feeds and
        // 2 unfinished after the wait, this logs 3.
        App.getLog().d("BoltWorker refreshed %d feeds", feeds.size - pending.count.toInt())
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "com.altero.pugpigbolt.work.BoltWorker"

        @JvmStatic
        fun startBackgroundUpdate() {
            val request = PeriodicWorkRequestBuilder<BoltWorker>(6, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(App.getContext())
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
