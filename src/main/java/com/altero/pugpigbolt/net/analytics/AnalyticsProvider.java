package com.altero.pugpigbolt.net.analytics;

import com.altero.pugpigbolt.domain.BoltConfig;

/**
 * Base of the analytics providers that App loads by name with their third-party config.
 */
public abstract class AnalyticsProvider implements Analytics {

    /**
     * Set once by the constructor. Subclasses read their own settings from it.
     */
    protected final BoltConfig.ThirdPartyAnalyticsConfig config;

    public AnalyticsProvider(BoltConfig.ThirdPartyAnalyticsConfig config) {
        this.config = config;
    }
}
