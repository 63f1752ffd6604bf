/*
 * Handles the failure branch of CatalogFeed.getFeedByFeedId: it answers the caller with null and
 * unregisters that call's one-shot observer from the feed's state.
 */
package com.altero.pugpigbolt.domain

import androidx.lifecycle.Observer
import com.altero.pugpigaudio.util.RunnableWith

internal class FeedByIdRemoveOnFailure(
    private val onCompletion: RunnableWith<FeedReference?>,
    private val feed: CatalogFeed,
    private val observer: Observer<FeedResult>
) : (FeedFailure) -> Any? {
    override fun invoke(failure: FeedFailure): Any? {
        onCompletion.run(null)
        feed.state.removeObserver(observer)
        return null
    }
}
