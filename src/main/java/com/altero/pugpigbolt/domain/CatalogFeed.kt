/*
 * Keeps the latest result of fetching a catalog feed and offers it both as LiveData and as a field
 * that can be polled. Construction starts a stale-while-revalidate download, and update() starts
 * another. Every response goes through handleUpdate, which turns it into a FeedSuccess or a
 * FeedFailure and passes it to setState. setState posts to the main thread, where synchronousState
 * and the LiveData are written together and the user's products and feed order are refreshed. The
 * lookup methods register a one-shot observer on the main thread that answers from the first
 * result it sees and then removes itself.
 */
package com.altero.pugpigbolt.domain

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.altero.pugpig.util.URLUtils
import com.altero.pugpigaudio.util.RunnableWith
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.net.CachePolicy
import com.altero.pugpigbolt.net.NewDownloader
import com.altero.pugpigbolt.util.HttpUtils
import com.altero.pugpigbolt.util.JSONUtils
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Response

class CatalogFeed(val feedUrl: HttpUrl, private val downloader: NewDownloader) {

    /**
     * Throws if the URL cannot be converted to an HttpUrl, for example one whose scheme is not
     * http or https.
     */
    constructor(feedUrl: URL, downloader: NewDownloader) : this(feedUrl.toHttpUrlOrNull()!!, downloader)

    private val _state = MutableLiveData<FeedResult>()

    val state: LiveData<FeedResult>
        get() = _state

    /** Synchronous state which can be polled for the current value.
     */
    var synchronousState: FeedResult? = null

    init {
        App.getLog().d("CatalogFeed starting")
        // Both callbacks send any response to handleUpdate, but only a failed completion publishes
        // a FeedFailure. A failed background update is only logged, so an already published result
        // stays.
        downloader.download(feedUrl, cachePolicy = CachePolicy.STALE_WHILE_REVALIDATE,
            onCompletion = { response, throwable ->
                App.awaitReady()
                if (response != null) {
                    handleUpdate(response)
                } else {
                    setState(FeedFailure(FeedFailure.Type.RESPONSE_FAILED,
                        null, throwable?.localizedMessage))
                }
            },
            onUpdate = { response, throwable ->
                App.awaitReady()
                if (response != null) {
                    handleUpdate(response)
                } else if (throwable != null) {
                    App.getLog().w("CatalogFeed: Async update failed %s", throwable.localizedMessage)
                }
            })
    }

    /**
	 * Update the catalog feed.
	 */
	fun update() {
        // No cache policy is passed here, so the downloader's default applies.
        downloader.download(feedUrl, onCompletion = {
                response, throwable ->
            if (response != null)
                handleUpdate(response) // response may be 304 not modified
            else {
                if (throwable != null) {
                    App.getLog().w("CatalogFeed: Failed to update %s", throwable.localizedMessage)
                    // Keeps a FeedSuccess that is already showing instead of replacing it with a
                    // failure. synchronousState reflects only states whose posted setState has
                    // already run.
                    if (synchronousState !is FeedSuccess) {
                        setState(FeedFailure(FeedFailure.Type.RESPONSE_FAILED,
                            null, throwable.localizedMessage))
                    }
                }
            }
        })
	}

	private fun handleUpdate(response: Response) {

		// A 304 neither changes the state nor calls setState, so observers are not notified again.
		if (response.code == 304) {
			App.getLog().d("CatalogFeed got 304")
            response.close()
			return
		}

        // For example, a 404 with an empty reason phrase gives FeedFailure(RESPONSE_UNSUCCESSFUL,
        // 404, HttpUtils.httpStatusFromCode(404)).
        if (!response.isSuccessful) {
            setState(FeedFailure(FeedFailure.Type.RESPONSE_UNSUCCESSFUL,
                response.code,
                if (response.message.isNotEmpty())
                    response.message else
                    HttpUtils.httpStatusFromCode(response.code)))
            response.close()
            return
        }

        // The body is read into a string before the response is closed, because it cannot be read
        // afterwards.
        var responseText = response.body?.string()
        response.close()

        // If the state is already Success and the same content has been
        // fetched then stick with the current state.
        if (synchronousState is FeedSuccess && responseText != null && responseText.hashCode() == responseHash) {
            App.getLog().d("CatalogFeed unchanged")
            return
        }

        // Stays NO_FEEDS when the body is null or when parsing yields a null or empty list.
        var result : FeedResult = FeedFailure(FeedFailure.Type.NO_FEEDS)
        if(responseText != null) {
            // The hash is stored even if no feeds are found. Because the state is then not
            // FeedSuccess, the same text arriving again is parsed again rather than skipped.
            responseHash = responseText.hashCode()
            val feeds = FeedReference.feedsFromJSON(
                URLUtils.URLWithString(response.request.url.toString()),
                JSONUtils.parse(responseText)
            )
            if(!feeds.isNullOrEmpty()) result = FeedSuccess(feeds)
        }
        setState(result)
	}

	private var responseHash = 0

    private fun setState(state: FeedResult){
        // Run on the main thread
        Handler(Looper.getMainLooper()).post {
            synchronousState = state
            _state.value = state
            syncUserWithFeeds()
            App.getLog().d("CatalogFeed set has changed to %s", synchronousState.toString())
        }
    }

	/**
	 * Runs after every state change, from setState.
	 */
	fun syncUserWithFeeds() {
        App.getAuth().storeRefreshProducts()
        FeedReference.refreshSettingsFeedOrder()
	}

    /** Takes in a new timeline-set choice and hands the feeds to the observers again, on the main thread. */
    fun timelineSetsChanged() {
        // Writing the current value again makes LiveData notify all observers even though the
        // object is unchanged. This must be called on the main thread, as setValue requires. If no
        // state has been set, nothing is re-sent.
        FeedReference.refreshSettingsFeedOrder()
        synchronousState?.let { _state.value = it }
    }


    /**
     * With a non-null id, the answer comes from the first result the observer sees. observeForever
     * delivers an already set state at once; otherwise the observer waits for the next one. A
     * success gives its first matching feed or null, and a failure gives null through
     * FeedByIdRemoveOnFailure. In both cases the observer removes itself.
     */
    fun getFeedByFeedId(feedId: String?, onCompletion: RunnableWith<FeedReference?>) {
        if (feedId == null) {
            onCompletion.run(null)
            return
        }

        val observer = object : Observer<FeedResult> {
            override fun onChanged(result: FeedResult) {
                result.filteredById(feedId).fold({ success ->
                    onCompletion.run(success.feeds.firstOrNull())
                    state.removeObserver(this)
                }, FeedByIdRemoveOnFailure(onCompletion, this@CatalogFeed, this))
            }
        }

        // observeForever is registered from the main thread, as LiveData requires.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Register the observer on the main thread
            Handler(Looper.getMainLooper()).post {
                state.observeForever(observer) // Unregisters itself when done
            }
        } else {
            // We are already in the MainThread - go ahead
            state.observeForever(observer) // Unregisters itself when done
        }
    }

    /**
     * Returns null when no state has been set yet, when the state is a failure, or when nothing
     * matches.
     */
    fun getFeedByFeedIdSynchronously(feedId: String): FeedReference? {
        return synchronousState?.filteredById(feedId)?.fold(
            { it.feeds.firstOrNull() },
            { null }
        )
    }


    /**
     * Uses the same one-shot observer pattern as getFeedByFeedId. A null group gives an empty list
     * at once, and a failure gives an empty list through GroupFeedsRemoveOnFailure.
     */
    private fun getFilteredAuthorisedOrderedFeedsForGroup(
        groupName: String?,
        onCompletion: RunnableWith<List<FeedReference>>
    ) {
        if (groupName == null) {
            onCompletion.run(listOf())
            return
        }

        val observer = object : Observer<FeedResult> {
            override fun onChanged(result: FeedResult) {
                result.filteredAuthorisedOrderedFeedsForGroup(groupName).fold({ success ->
                    onCompletion.run(success.feeds)
                    state.removeObserver(this)
                }, GroupFeedsRemoveOnFailure(onCompletion, this@CatalogFeed, this))
            }
        }

        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Register the observer on the main thread
            Handler(Looper.getMainLooper()).post {
                state.observeForever(observer) // Unregisters itself when done
            }
        } else {
            // We are already in the MainThread - go ahead
            state.observeForever(observer) // Unregisters itself when done
        }
    }

    /**
     * Resumes the coroutine with the list the callback receives. The coroutine stays suspended
     * until the state has a value.
     */
    suspend fun getFilteredAuthorisedOrderedFeedsForGroup(groupName: String?): List<FeedReference> {
        return suspendCoroutine{
            continuation ->  getFilteredAuthorisedOrderedFeedsForGroup(groupName,
                object : RunnableWith<List<FeedReference>> {
                    override fun run(feeds: List<FeedReference>) {
                        continuation.resume(feeds)
                    }
                })
        }
    }
}
