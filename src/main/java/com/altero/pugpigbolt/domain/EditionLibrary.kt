/*
 * Tracks which editions are downloaded, which are downloading, and how far each download has got.
 * It also keeps per-edition user state and last-read times, and uses those times to auto-archive
 * editions and trim the asset cache. Downloaded ids persist as a JSON array in `db`, and user
 * state persists as a JSON object in `editionUserStateDB`. Last-read times live in `UserDefaults`.
 * `download` records an edition and enqueues a unique `FeedAssetsDownload` work request. Through
 * the delegate methods, asset URLs are mapped to waiting (edition, callback) pairs and handed to
 * the `Enqueuer`. `didDownload` fans each result out to those callbacks. `updateProgress` caches
 * progress and broadcasts it, and `runGarbageCollection` archives stale editions before keeping
 * only the assets still referenced.
 */
package com.altero.pugpigbolt.domain

import android.os.Bundle
import android.text.TextUtils
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.altero.pugpig.util.Dictionary
import com.altero.pugpig.util.StringUtils
import com.altero.pugpig.util.UserDefaults
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.android.AppBroadcastReceiver
import com.altero.pugpigbolt.net.DownloadMethod
import com.altero.pugpigbolt.net.NewDownloader
import com.altero.pugpigbolt.util.IRunnableWith2
import com.altero.pugpigbolt.util.JSONUtils
import com.altero.pugpigbolt.util.TimeUtils
import com.altero.pugpigbolt.util.writeAtomically
import com.altero.pugpigbolt.work.FeedAssetsDownload
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.time.temporal.TemporalAmount
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

/**
 *  A library manager for editions, responsible for the lifecycle of the editions in the App.
 *
 *  The EditionLibrary is responsible for the functionality around managing an individual edition in terms of:
 *  - tracking editions that are downloading or downloaded
 *  - last read date to facilitate auto archiving functionality
 *  - cancelling downloads
 *  - calculating download progress
 *  - removing one or many editions
 *  - garbage collection
 *
 *  Requesting, downloading, storing and retrieving the assets in a background thread is the responsibility of
 *  NewDownloader.
 */
class EditionLibrary (private val db: File, private val editionUserStateDB: File, private val downloader: NewDownloader) : Enqueuer.Delegate, FeedAssetsDownload.Delegate {

    /**
     * Asset URLs that garbage collection always adds to its keep set, whether or not any
     * downloaded edition references them.
     */
    var forceKeepList: Set<HttpUrl> = emptySet()

    /**
     * Started in `init`, fed URL sets by `download` and `cancel`, with this library passed as its
     * delegate.
     */
    private val enqueuer = Enqueuer(8, downloader = downloader, delegate = this)

    /**
     * Properties read by delegation from the map, so reading one whose key is absent throws
     * `NoSuchElementException`. Every instance built in this class puts both keys in the map.
     */
    data class EditionUserState(val map: Map<String, Any?>) {
        val storyURL: String? by map
        val partition: String? by map
    }

    /**
     * Loaded from disk on first access. A missing file counts as an empty object. Entries whose
     * value is not an object, or whose `storyURL` is empty, are dropped. An absent partition
     * becomes the empty string through `optString`.
     */
    private val _editionUserState: MutableMap<String, EditionUserState> by lazy {
        val map: MutableMap<String, EditionUserState> = ConcurrentHashMap()
        val userStateString = try {
            String(editionUserStateDB.readBytes())
        } catch (_: FileNotFoundException) {
            "{}"
        }
        // If parsing yields null, the map simply starts empty.
        val rootDict = JSONUtils.parse(userStateString)
        if (rootDict != null) {
            for (key in rootDict.keys()) {
                val dict = rootDict.optJSONObject(key) ?: continue
                val storyURL = dict.optString("storyURL")
                if (!TextUtils.isEmpty(storyURL)) {
                    map[key] = EditionUserState(mapOf(
                            "storyURL" to storyURL,
                            "partition" to dict.optString("partition")))
                }
            }
        }
        map
    }

    /**
     * Loaded eagerly at construction, and a missing file counts as an empty array. The result is a
     * synchronized set, so any iteration must hold the set's own lock, as `writeToDisk` and
     * `undownloadAll` do.
     */
    val downloadedIdentifiers: MutableSet<String> = run {
        val identifiers = mutableSetOf<String>()
        val jsonString = try {
            String(db.readBytes())
        } catch (e: FileNotFoundException) {
            "[]"
        }
        val array = JSONUtils.parseArray(jsonString) ?: JSONArray()
        for (i in 0 until array.length()) {
            val item = array.optString(i)
            if (item != null) {
                identifiers.add(item)
            }
        }
        Collections.synchronizedSet(identifiers)
    }

    /**
     * Kept only in memory; only `updateProgress` adds or removes ids, and `prefetch` consults it
     * to skip editions already downloading.
     */
    private val downloadingIdentifiers: MutableSet<String> = Collections.synchronizedSet(mutableSetOf<String>())

    // Cache of edition download progress indexed by edition id
    private val cachedProgress:MutableMap<String, Pair<Int, Int>> = Collections.synchronizedMap<String, Pair<Int, Int>>(mutableMapOf<String, Pair<Int, Int>>())

    /**
     * Every read fetches the dictionary from `UserDefaults` and every write saves and synchronizes
     * it. Callers therefore read, modify and then assign back, as the methods below do.
     */
    private var lastRead: Dictionary
        get() {
            return UserDefaults().dictionaryForKey(LAST_READ_PREFERENCE_KEY) ?: Dictionary()
        }
        set(value) {
            val defaults = UserDefaults()
            defaults.setObject(value, LAST_READ_PREFERENCE_KEY)
            defaults.synchronize()
        }

    /**
     * Read-only view of the same live map, so later changes show through without copying.
     */
    val editionUserState: Map<String, EditionUserState>
      get() = _editionUserState

    init {
        enqueuer.start()
    }

    /**
     * Replaces any earlier state for the edition, then rewrites the whole file.
     */
    fun setEditionUserState(editionId: String, storyURL: String, partition: String) {
        _editionUserState[editionId] = EditionUserState(mapOf(
                "storyURL" to storyURL,
                "partition" to partition))
        writeUserStatetoDisk()
    }

    /**
     * Serialises the entire map on every change, so the file always holds the full current state.
     */
    private fun writeUserStatetoDisk() {
        val rootObj = JSONObject()
        for (pair in _editionUserState.entries) {
            rootObj.put(pair.key, JSONObject(pair.value.map))
        }
        editionUserStateDB.writeAtomically(rootObj.toString().encodeToByteArray())
    }

    /**
     * Expects a list whose first element is epoch milliseconds as a string. For example, ["1500"]
     * gives a `Date` 1500 ms after the epoch. A missing or empty list gives null, as does a value
     * that parses to 0.
     */
    private fun getLastReadDate(identifier: String): Date? {
        val array = lastRead.objectForKey(identifier) as ArrayList<*>?
        if(array?.size ?: 0 > 0){
            val time = array?.get(0) as String
            val timeMillis = StringUtils.longFromString(time, 0L)
            return if(timeMillis == 0L) null else Date(timeMillis)
        }
        return null
    }

    fun updateLastReadDate(editionId: String){
        val last = lastRead
        // Stores epoch milliseconds as a string in a one-element list. The whole dictionary is
        // read, changed and written back, so two concurrent updates can overwrite each other.
        last.setObject(arrayListOf(Date().time.toString()), editionId)
        lastRead = last
    }

    private fun removeLastReadDate(identifier: String){
        val last = lastRead
        last.removeObjectForKey(identifier)
        lastRead = last
    }

    /**
     * Sets a last-read time only when none exists, so re-downloading does not reset the
     * auto-archive clock. The id is added and persisted before work is enqueued, so it stays
     * listed as downloaded even if the work later fails.
     */
    fun download(identifier: String, downloadMethod: DownloadMethod) {
        if (!lastRead.allKeys().contains(identifier)) {
            updateLastReadDate(identifier)
        }
        downloadedIdentifiers.add(identifier)
        writeToDisk()
        prefetch(identifier, downloadMethod)
    }

    /**
     * Sequential wrapper, so delegate callbacks run one at a time, in submission order, on the
     * background executor.
     */
    override val delegateExecutor: Executor = MoreExecutors.newSequentialExecutor(App.INSTANCE.backgroundExecutor)
    /**
     * For each pending asset URL, the editions and callbacks waiting on it. One asset can be
     * shared by several editions.
     */
    private val assetsToEdition: ConcurrentHashMap<HttpUrl, List<Pair<String, IRunnableWith2<HttpUrl, Throwable?>>>> = ConcurrentHashMap()

    /**
     * A URL that already has waiters gets its lists combined by `downloadMerge`. Every URL is then
     * queued, including ones already pending.
     */
    override fun download(urls: Set<HttpUrl>, identifier: String, delegate: IRunnableWith2<HttpUrl, Throwable?>) {
        for (url in urls) {
            assetsToEdition.merge(url,
                    listOf(Pair(identifier, delegate))) {
                old,new -> downloadMerge(old, new)
            }
        }
        enqueuer.addToQueue(urls)
    }

    /**
     * Removing the entry before running the callbacks means each registration is notified once per
     * completion. A URL with no entry is ignored.
     */
    override fun didDownload(url: HttpUrl, error: Throwable?) {
        assetsToEdition.remove(url)?.let {
            it.forEach { pair ->
                pair.second.run(url, error)
            }
        }
    }

    /**
     * `cancelMerge` decides each URL's remaining waiters and collects the URLs to cancel. A null
     * result removes the entry, per `ConcurrentHashMap.compute`. Only the collected URLs reach the
     * enqueuer.
     */
    override fun cancel(urls: Set<HttpUrl>, identifier: String) {
        val cancelURLs = mutableSetOf<HttpUrl>()
        urls.forEach { url ->
            assetsToEdition.compute(url) { _, old ->
                cancelMerge(cancelURLs = cancelURLs,
                        url = url,
                        id = identifier,
                        old = old)
            }
        }
        enqueuer.cancel(cancelURLs)
    }

    /**
     * The in-memory check and the enqueue are not atomic. The `KEEP` policy is what stops a second
     * job: for id "abc" the work is named "BoltDownload-abc", and an unfinished job with that name
     * is left running while the new request is dropped.
     */
    fun prefetch(identifier: String, downloadMethod: DownloadMethod) {
        synchronized(downloadingIdentifiers) {
            if (downloadingIdentifiers.contains(identifier)) {
                // Already downloading this edition
                return
            }
        }

        val data = FeedAssetsDownload.inputData(identifier, downloadMethod)
        val request = OneTimeWorkRequestBuilder<FeedAssetsDownload>()
                .setInputData(data)
                .build()

        WorkManager.getInstance(App.getContext())
                .enqueueUniqueWork("$WORKER_PREFIX$identifier", ExistingWorkPolicy.KEEP, request)
    }

    fun cancelEditionDownload(identifier: String) {
        App.getLog().i("Cancelling edition download '%s'.", identifier)
        App.getAnalytics().trackEditionDownloadCancelled(identifier)
        cancelDownload(identifier)
    }

    /**
     * Clears the last-read time and cancels the unique work. It leaves `downloadedIdentifiers` and
     * the cached progress untouched.
     */
    fun cancelDownload(identifier: String){
        removeLastReadDate(identifier)
        WorkManager.getInstance(App.getContext()).cancelUniqueWork("$WORKER_PREFIX$identifier")
    }

    /**
     * Returns whether the edition is downloading, together with the completed fraction. A cached
     * pair wins. Otherwise, for example, 3 of 4 feed assets in the cache gives 0.75, and that
     * result is cached. An edition neither downloading nor downloaded gets 0.0, which is not
     * cached.
     */
    fun progress(identifier: String): Pair<Boolean, Double> {
        val cached = cachedProgress[identifier]
        val isDownloading = downloadingIdentifiers.contains(identifier)
        val progressFactor = cached ?: if (!isDownloading && !downloadedIdentifiers.contains(identifier)) {
            // Not downloading
            0 to 1
        } else {
            // Blocks the calling thread until the stories feed is fetched, so this branch must not
            // run where blocking is not allowed. A failed or empty feed counts as no assets.
            val assets = assetsFor(identifier).runCatching { get() }.getOrNull()
            val completedCount = if (assets.isNullOrEmpty()) {
                0 to 1 // Default to zero progress if nonexistent
            } else {
                assets.count { downloader.cache.isInCache(it) } to assets.size
            }
            cachedProgress[identifier] = completedCount
            completedCount
        }
        return isDownloading to (progressFactor.first.toDouble() / progressFactor.second.toDouble())
    }

    /**
     * A denominator of 0 would yield NaN or Infinity, because the division is done in doubles.
     * Every caller in this class passes 0 to 1. State is updated before the broadcast, so
     * receivers that call `progress` see the new values.
     */
    internal fun updateProgress(identifier: String, downloading: Boolean, progress: Pair<Int, Int>) {
        cachedProgress[identifier] = progress
        if (downloading) {
            downloadingIdentifiers.add(identifier)
        } else {
            downloadingIdentifiers.remove(identifier)
        }


        val bundle = Bundle()
        bundle.putString(IdentifierKey, identifier)
        bundle.putBoolean(DownloadingKey, downloading)
        bundle.putDouble(ProgressKey, progress.first.toDouble() / progress.second.toDouble())

        val br = LocalBroadcastManager.getInstance(App.getContext())
        AppBroadcastReceiver.sendBroadcast(br, AppBroadcastReceiver.Action.EditionUpdate, bundle)
    }

    /**
     * The future fails when the feed is `EMPTY` or unsuccessful. Otherwise it holds the edition
     * URL plus every story prefetch URL mapped through `urlRewriter.sourceURL`. Links that do not
     * parse as HTTP URLs are skipped, and duplicates collapse in the set.
     */
    fun assetsFor(identifier: String): ListenableFuture<Set<HttpUrl>> {
        return CallbackToFutureAdapter.getFuture {
            StoriesFeed.fetch(identifier) { storiesFeedResponse ->
                if (storiesFeedResponse == StoriesFeed.Response.EMPTY) {
                    it.setException(Exception("no feed found"))
                    return@fetch
                }
                if (!storiesFeedResponse.isSuccessful) {
                    it.setException(Exception("storiesFeedResponse not successful"))
                    return@fetch
                }
                val set = mutableSetOf<HttpUrl>()
                // get Edition URL
                storiesFeedResponse.url?.let {
                    set.add(it)
                }
                // get the URLs for all the stories
                for (storiesList in storiesFeedResponse.storyList) {
                    for (prefetchURL in storiesList.prefetchURLs) {
                        val realLink = storiesFeedResponse.urlRewriter.sourceURL(prefetchURL)
                        realLink.toHttpUrlOrNull()?.let { url ->
                            set.add(url)
                        }
                    }
                }
                it.set(set)
            }
        }
    }

    /**
     * Neither cancels work nor deletes files. The editions' assets just drop out of the keep set
     * at the next garbage collection. Last-read times are left in place.
     */
    fun markAllowForGarbageCollection(identifiers: Collection<String>) {
        downloadedIdentifiers.removeAll(identifiers)
        writeToDisk()
        for (identifier in identifiers) {
            _editionUserState.remove(identifier)
        }
        writeUserStatetoDisk()
    }

    /**
     * Cancels the work, forgets the edition and its user state, broadcasts zero progress, and then
     * collects garbage so the edition's assets become removable.
     */
    fun undownload(identifier: String){
        App.getLog().i("Removing edition '%s'.", identifier)
        App.getAnalytics().trackEditionDeleted(identifier)

        // Stop download
        cancelDownload(identifier)

        downloadedIdentifiers.remove(identifier)
        writeToDisk()

        // Remove all the local edition user state
        _editionUserState.remove(identifier)
        writeUserStatetoDisk()

        updateProgress(identifier, false, 0 to 1)
        runGarbageCollection()
    }

    /**
     * `cancelDownload` does not touch `downloadingIdentifiers`, so iterating it under its lock is
     * sound. `updateProgress` only changes the other set, which keeps the second loop sound too.
     */
    fun undownloadAll() {
        App.getAnalytics().trackDeleteAllEditions()

        synchronized(downloadingIdentifiers) {
            // Cancel all downloads
            for (identifier in downloadingIdentifiers) {
                cancelDownload(identifier)
            }
        }
        synchronized(downloadedIdentifiers) {
            // Reset all the identifiers' progress
            for (identifier in downloadedIdentifiers) {
                updateProgress(identifier, false, 0 to 1)
            }
        }

        // Remove all the identifiers from downloadedIdentifiers
        downloadedIdentifiers.clear()
        writeToDisk()

        // Remove all the local edition user state
        _editionUserState.clear()
        writeUserStatetoDisk()

        // Garbage collect
        runGarbageCollection()
    }

    /**
     * Takes a snapshot under the set's lock, then writes atomically outside it.
     */
    private fun writeToDisk() {
        val array = JSONArray()
        synchronized(downloadedIdentifiers) {
            for (item in downloadedIdentifiers) {
                array.put(item)
            }
        }

        db.writeAtomically(array.toString().encodeToByteArray())
    }

    /**
     * Runs wholly on the background executor. A non-positive archive period skips auto-archiving.
     */
    fun runGarbageCollection() {
        App.INSTANCE.backgroundExecutor.execute {
            var updateUserState = false
            if (TimeUtils.isPositive(autoArchivePeriod)) {
                for (identifier in lastRead.map.keys) {
                    // Editions with no readable last-read time are never auto-archived.
                    val lastReadDate = getLastReadDate(identifier)
                    if (lastReadDate != null) {
                        if (TimeUtils.hasElapsedAmountSinceInstant(autoArchivePeriod, lastReadDate.toInstant())) {
                            App.getLog().i("Edition '%s' hasn't been opened for %s; scheduling deletion.",
                                    identifier,
                                    autoArchivePeriod.toString())

                            // stop the download of old editions
                            cancelDownload(identifier)

                            // remove old editions from downloaded list
                            downloadedIdentifiers.remove(identifier)
                            // Persisted per archived edition, while user state is written once
                            // after the loop.
                            writeToDisk()

                            // remove the local edition user state from the old edition
                            _editionUserState.remove(identifier)
                            updateProgress(identifier, false, 0 to 1)
                            updateUserState = true
                            App.getAnalytics().trackEditionAutoArchived(identifier)
                        }
                    }
                }
                if (updateUserState) {
                    writeUserStatetoDisk()
                }
            }
            // Archived editions have already left `downloadedIdentifiers`, so their assets are not
            // kept. The snapshot avoids holding the lock during the blocking feed fetches below.
            val set = mutableSetOf<HttpUrl>()
            val identifiers = synchronized(downloadedIdentifiers) {
                downloadedIdentifiers.toSet()
            }
            // Add all assets from each edition
            for (identifier in identifiers) {
                // A feed that fails to load contributes no URLs, so that edition's assets become
                // eligible for removal.
                assetsFor(identifier).runCatching { get() }.getOrNull().let {
                    if (it != null) {
                        set.addAll(it)
                    } else {
                        App.getLog().i("GC will clear not found %s", identifier)
                    }
                }
            }
            set.addAll(forceKeepList)
            App.getLog().i("GC will keep %d downloaded assets", set.count())
            downloader.cache.reduceCacheSizeByRemovingOldestItems(209715200L, set) // 200 MiB
        }
    }

    /**
     * Falls back to the configured default when the stored string is missing or unparsable, or is
     * not one of the configured options. For example, a stored period absent from `options` reads
     * back as `defaultOption`.
     */
    var autoArchivePeriod: TemporalAmount
        get(){
            val amount = TimeUtils.temporalAmountFromString(UserDefaults().stringForKey(AUTO_ARCHIVE_PREFERENCE_KEY))
            return if (amount != null && App.getConfig().autoArchive.options.contains(amount)) amount else App.getConfig().autoArchive.defaultOption
        }
        set(value) {
            val defaults = UserDefaults()
            defaults.setObject(value.toString(), AUTO_ARCHIVE_PREFERENCE_KEY)
            defaults.synchronize()
        }

    companion object {
        /**
         * Prefixed to an edition id to name its unique work, shared by `prefetch` and
         * `cancelDownload`.
         */
        private const val WORKER_PREFIX = "BoltDownload-"
        /**
         * Bundle keys used in the edition update broadcast sent by `updateProgress`.
         */
        const val IdentifierKey = "editionId"
        const val DownloadingKey = "downloading"
        const val ProgressKey = "progress"
        const val AUTO_ARCHIVE_PREFERENCE_KEY = "com.altero.pugpigbolt.domain.EditionLibrary.AUTO_ARCHIVE_PREFERENCE_KEY"
        const val LAST_READ_PREFERENCE_KEY = "com.altero.pugpigbolt.domain.EditionLibrary.LAST_READ_PREFERENCE_KEY"
    }
}
