package com.altero.pugpigbolt.net;

/**
 * How NewDownloader weighs its Cache against the network.
 */
public enum CachePolicy {
    /** Plain HTTP caching: a fresh copy answers at once, a stale one is revalidated. */
    HTTP_STANDARD,
    /** As HTTP_STANDARD, but the stale copy answers when the network fails or the Timeout passes. */
    HTTP_STANDARD_STALE_FALLBACK,
    /** The cached copy answers at once through onCompletion, then the network result through onUpdate. */
    STALE_WHILE_REVALIDATE
}
