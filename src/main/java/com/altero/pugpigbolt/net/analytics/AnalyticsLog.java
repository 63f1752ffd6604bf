/*
 * Writes each analytics event, screen view and user-info update to the app log through
 * App.getLog() and sends nothing elsewhere.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;

import java.util.List;
import java.util.Map;

public class AnalyticsLog extends AnalyticsProvider implements AnalyticsUserInfo {

    public AnalyticsLog(BoltConfig.EmptyConfig config) {
        super(config);
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void sendEvent(String category, String action, @Nullable Analytics.AnalyticsParam label, Map<String, String> customParameters) {

        // A null action or label, or a label with a null value, is logged as "(null)", and null
        // parameters are logged as "(empty)", so each of these may be null here.
        App.getLog().i("Analytics event: %s %s %s %s",
                category,
                action == null? "(null)" : action,
                label != null && label.value != null? label.value : "(null)",
                customParameters != null? customParameters.toString() : "(empty)"
        );
    }

    @Override
    public void setScreen(@NonNull Activity activity, @NonNull String screenName, Map<String, String> customParameters) {

        App.getLog().i("Analytics screen: %s %s",
                screenName,
                customParameters != null ? customParameters.toString() : "(empty)"
        );
    }

    @Override
    public void setUserInfo(Map<String, String> customAnalyticsDimensions, Map<String, List<String>> customTagDimensions) {

        // Unlike the other methods, both maps are dereferenced directly and must be non-null.
        App.getLog().i("Analytics custom analytics:%s, custom tags:%s",
                customAnalyticsDimensions.toString(),
                customTagDimensions.toString()
        );

    }
}
