/*
 * Downloads every asset of one feed as a WorkManager job and reports progress and analytics along
 * the way. startWork marks the feed as in progress and asks the edition library for the feed's
 * asset URLs. It then chains that lookup into a download whose per-URL callbacks are counted on
 * the main thread until every URL has reported. The returned future finishes with a success or a
 * fail result. The job must be queued with the Data built by the companion's inputData, since the
 * constructor reads those keys.
 */
package com.altero.pugpigbolt.work

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.net.DownloadMethod
import com.altero.pugpigbolt.util.IRunnableWith2
import okhttp3.HttpUrl
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor

class FeedAssetsDownload(val context: Context, workerParams: WorkerParameters): ListenableWorker(context, workerParams) {
    /**
     * The counting in startWork finishes only after download has called the delegate once for each
     * URL, passing a null error on success. cancel is used when the job's future is cancelled.
     */
    interface Delegate {
        val delegateExecutor: Executor

        fun download(urls: Set<HttpUrl>, identifier: String, delegate: IRunnableWith2<HttpUrl, Throwable?>)
        fun cancel(urls: Set<HttpUrl>, identifier: String)
    }

    val LOG_TAG = "BoltWorker ${javaClass.simpleName}"

    /**
     * Throws at construction if the ID key is absent.
     */
    private val identifier = checkNotNull(workerParams.inputData.getString(ID))
    /**
     * A missing or unrecognised method name is caught and becomes null. With null, the on* hooks
     * only log and send no analytics.
     */
    private val downloadMethod = try {
        DownloadMethod.valueOf(workerParams.inputData.getString(DOWNLOAD_METHOD) ?: "")
    } catch (ex: Exception) {
        null
    }
    private val analyticsCategory = workerParams.inputData.getString(ANALYTICS_CATEGORY) ?: ""

    override fun startWork(): ListenableFuture<Result> {
        // Marks the feed active with a placeholder 0 of 1 before the asset count is known.
        App.getEditionLibrary().updateProgress(identifier, true, 0 to 1)
        onDownloadStarted()

        val assetsFuture = App.getEditionLibrary().assetsFor(identifier)

        // A null set means the feed does not exist and gives a fail result. An empty set succeeds
        // at once. Any other set starts a real download.
        fun downloadAssets(urls: Set<HttpUrl>?) : ListenableFuture<Result> =
            if (urls == null) {
                // Progress and the hooks are posted to the main thread, but the future completes
                // right away.
                Handler(Looper.getMainLooper()).post {
                    App.getEditionLibrary().updateProgress(identifier, false, 0 to 1)
                    onDownloadFailed("non-existent feed")
                }
                Futures.immediateFuture(failResult())
            } else if (urls.isEmpty()) {
                App.getLog().v("$LOG_TAG no assets for '$identifier'.")
                Handler(Looper.getMainLooper()).post {
                    App.getEditionLibrary().updateProgress(identifier, false, 0 to 1)
                    onDownloadCompleted()
                }
                Futures.immediateFuture(Result.success())
            } else {
                CallbackToFutureAdapter.getFuture { completer ->
                    var remainingAssets = urls.size
                    var errorCount     = 0
                    var firstError:      Throwable? = null
                    App.getEditionLibrary().download(urls, identifier) { _, error ->
                        Handler(Looper.getMainLooper()).post {
                            // Example: 5 URLs, 3 reported, 1 of them with an error. Then
                            // remainingAssets is 2, the progress shows 5-2-1 = 2 of 5, and the
                            // feed stays active unless the job was stopped.
                            remainingAssets--
                            if (error != null) {
                                if(firstError == null) firstError = error
                                errorCount++
                            }
                            // progress is reported as (successfully downloaded, total)
                            App.getEditionLibrary().updateProgress(identifier, !isStopped && remainingAssets > 0, (urls.size - remainingAssets - errorCount) to urls.size)
                            // The completer is set once, when the last URL reports. If a callback
                            // never arrives, the future stays pending.
                            if(remainingAssets == 0) {
                                if (errorCount == 0) {
                                    onDownloadCompleted()
                                    completer.set(Result.success())
                                } else {
                                    // Only the first error's message reaches the log and
                                    // analytics. errorCount just decides the outcome.
                                    onDownloadFailed(firstError?.localizedMessage)
                                    completer.set(failResult())
                                }
                            }
                        }
                    }
                    // Runs when the future is cancelled. It tells the library to cancel these URLs
                    // and resets progress to inactive.
                    completer.addCancellationListener({
                        App.getEditionLibrary().cancel(urls, identifier)
                        Handler(Looper.getMainLooper()).post {
                            App.getEditionLibrary().updateProgress(identifier, false, 0 to 1)
                        }
                    }, App.getEditionLibrary().delegateExecutor)
                }
            }

        // If the asset lookup fails, downloadAssets is skipped and the failure goes on to
        // downloadFuture.
        val downloadFuture = Futures.transformAsync(assetsFuture, { downloadAssets(it) }, App.getEditionLibrary().delegateExecutor)
        Futures.addCallback(downloadFuture, object : FutureCallback<Result> {
            override fun onSuccess(result: Result) {}
            // Reached when the lookup fails or downloadAssets throws. onDownloadFailed runs on the
            // delegate executor here, not on the main thread.
            override fun onFailure(t: Throwable) {
                // A stopped work's cancellation is no failed download; its listener above resets it.
                if (t is CancellationException) return
                Handler(Looper.getMainLooper()).post { App.getEditionLibrary().updateProgress(identifier, false, 0 to 1) }
                onDownloadFailed(t.localizedMessage)
            }
        }, App.getEditionLibrary().delegateExecutor)

        return downloadFuture
    }

    /**
     * For the Heuristic method a failed download is reported to WorkManager as success, but
     * analytics still record the failure.
     */
    private fun failResult() = if (downloadMethod == DownloadMethod.Heuristic) Result.success() else Result.failure()

    private  fun onDownloadStarted() {
        App.getLog().v("$LOG_TAG started for '$identifier'.")
        if (downloadMethod == null) return
        App.getAnalytics().trackDownloadStarted(identifier, downloadMethod, analyticsCategory)
    }

    private fun onDownloadCompleted() {
        App.getLog().v("$LOG_TAG completed for '$identifier'.")
        if (downloadMethod == null) return
        App.getAnalytics().trackDownloadCompleted(identifier, downloadMethod, analyticsCategory)
    }

    private fun onDownloadFailed(reason: String? = null) {
        App.getLog().w("$LOG_TAG failed for '$identifier': $reason.")
        if (downloadMethod == null) return
        App.getAnalytics().trackDownloadFailed(identifier, downloadMethod, analyticsCategory, reason)
    }

    companion object {
        private const val ID                  = "com.altero.pugpigbolt.work.FeedAssetsDownload.ID"
        private const val DOWNLOAD_METHOD     = "com.altero.pugpigbolt.work.FeedAssetsDownload.DOWNLOAD_METHOD"
        private const val ANALYTICS_CATEGORY  = "com.altero.pugpigbolt.work.FeedAssetsDownload.ANALYTICS_CATEGORY"

        /**
         * Heuristic and Push downloads are tagged "/Internal". Any other method takes the current
         * screen category from analytics.
         */
        fun inputData(identifier: String, downloadMethod: DownloadMethod) = Data.Builder()
            .putString(ID,                 identifier)
            .putString(DOWNLOAD_METHOD,    downloadMethod.name)
            .putString(ANALYTICS_CATEGORY, if (setOf(DownloadMethod.Heuristic, DownloadMethod.Push).contains(downloadMethod)) "/Internal" else App.getAnalytics().screenCategory())
            .build()
    }
}
