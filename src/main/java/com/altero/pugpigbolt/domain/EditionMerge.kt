package com.altero.pugpigbolt.domain

import com.altero.pugpigbolt.util.IRunnableWith2
import okhttp3.HttpUrl

/**
 * Pairs of an edition id and the callback to run for that URL.
 */
private typealias Waiters = List<Pair<String, IRunnableWith2<HttpUrl, Throwable?>>>

/** The editions waiting for one asset URL, with the newly waiting ones added. */
internal fun downloadMerge(old: Waiters, new: Waiters): Waiters = old + new

/**
 * The editions still waiting for url once edition id stops waiting; null (which drops the URL)
 * when none is left, and then url goes into cancelURLs, since nothing else wants it.
 */
internal fun cancelMerge(cancelURLs: MutableSet<HttpUrl>, url: HttpUrl, id: String, old: Waiters?): Waiters? {
    // A URL nobody waits on returns null without touching cancelURLs. Every pair with this id is
    // removed, duplicates included.
    val rest = old?.filter { it.first != id } ?: return null
    if (rest.isEmpty()) {
        cancelURLs.add(url)
        return null
    }
    return rest
}
