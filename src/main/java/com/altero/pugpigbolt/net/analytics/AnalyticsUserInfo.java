package com.altero.pugpigbolt.net.analytics;

import java.util.List;
import java.util.Map;

/**
 * Providers that take the user's dimensions (http://schema.pugpig.com/user/* keys) and custom tags
 * (http://schema.pugpig.com/custom_tags/* keys, each a list of terms).
 */
public interface AnalyticsUserInfo {
    /**
     * Keys keep their full schema prefix. UserDimension.shortDimensionFor strips it.
     */
    void setUserInfo(Map<String, String> userDimensions, Map<String, List<String>> customTagDimensions);
}
