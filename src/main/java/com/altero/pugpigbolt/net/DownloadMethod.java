package com.altero.pugpigbolt.net;

/**
 * What started an edition download: the user, the background refresh, or a push message.
 */
public enum DownloadMethod {
    /**
     * These names and their order are the constants' name() and ordinal; renaming or reordering
     * changes them.
     */
    User,
    Heuristic,
    Push
}
