/*
 * Handles the failure branch of CatalogFeed's group lookup: it gives the caller an empty list,
 * which also resumes the suspend version, and unregisters the one-shot observer.
 */
package com.altero.pugpigbolt.domain

import androidx.lifecycle.Observer
import com.altero.pugpigaudio.util.RunnableWith

internal class GroupFeedsRemoveOnFailure(
    private val onCompletion: RunnableWith<List<FeedReference>>,
    private val feed: CatalogFeed,
    private val observer: Observer<FeedResult>
) :
    (FeedFailure) -> Unit {
    override fun invoke(failure: FeedFailure) {
        onCompletion.run(listOf())
        feed.state.removeObserver(observer)
    }
}
