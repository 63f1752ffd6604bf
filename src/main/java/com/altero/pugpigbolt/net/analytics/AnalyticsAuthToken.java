package com.altero.pugpigbolt.net.analytics;

/**
 * Providers that take the active third-party auth token.
 */
public interface AnalyticsAuthToken {
    /**
     * Receives the active token for this provider.
     */
    void setAuthToken(String token);
}
