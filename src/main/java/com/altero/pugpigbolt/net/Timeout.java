package com.altero.pugpigbolt.net;

/**
 * How long, in seconds, a download may take before a stale cached copy answers instead.
 */
public final class Timeout {
    /**
     * Divided by 1000 so that millis() cannot overflow a long.
     */
    public static final Timeout distantFuture = new Timeout(Long.MAX_VALUE / 1000);

    public final long seconds;

    public Timeout(long seconds) {
        this.seconds = seconds;
    }

    public long millis() {
        return seconds * 1000;
    }
}
