package com.altero.pugpigbolt.domain

/** The catalog's state: its feeds, or why there are none. */
sealed class FeedResult {

    /**
     * Sealed, so this when needs no else branch; a new subclass has to be handled here.
     */
    fun <R> fold(onSuccess: (FeedSuccess) -> R, onFailure: (FeedFailure) -> R): R =
        when (this) {
            is FeedSuccess -> onSuccess(this)
            is FeedFailure -> onFailure(this)
        }

    /** The feed with that id, or NO_FEEDS; a failure stays as it is. */
    fun filteredById(feedId: String): FeedResult = filtered(FeedFailure.Type.NO_FEEDS) { it.identifier == feedId }

    /** The feeds the user may read (see FeedReference.isAuthorised), or NO_AUTHORISED_FEEDS; a failure stays as it is. */
    fun filteredByAuthorisedFeeds(): FeedResult = filtered(FeedFailure.Type.NO_AUTHORISED_FEEDS) { it.isAuthorised() }

    /**
     * The feeds of one timeline tab (see FeedReference.isInGroup) that the user may read, in
     * catalog order.
     */
    fun filteredAuthorisedOrderedFeedsForGroup(group: String): FeedResult =
        filtered(FeedFailure.Type.NO_FEEDS) { it.isInGroup(group) }.filteredByAuthorisedFeeds()

    /**
     * An empty filter result becomes a failure of the given type, so a FeedSuccess never holds an
     * empty list. A failure passes through unchanged and keeps its reason.
     */
    private fun filtered(noneLeft: FeedFailure.Type, test: (FeedReference) -> Boolean): FeedResult =
        when (this) {
            is FeedSuccess -> feeds.filter(test).let { if (it.isEmpty()) FeedFailure(noneLeft) else FeedSuccess(it) }
            is FeedFailure -> this
        }
}

/** The catalog's feeds; Java callers use it as the list itself. */
class FeedSuccess(val feeds: List<FeedReference>) : FeedResult(), List<FeedReference> by feeds {
    /**
     * Prints only the identifiers, not whole references.
     */
    override fun toString(): String = "Success(${feeds.map { it.identifier }})"
}
