package com.altero.pugpig.ui;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;

import java.util.ArrayList;

/**
 * Settings of the older library's screens. The analytics configuration is the app's (its analytics
 * modules); the older keys (account and settings providers, toolbar icon providers, the document
 * picker) have no source in the app's config and read as absent.
 */
public class PPConfig {

    public static PPConfig sharedConfig() {
        // Built on each call, so it reflects the app's current config.
        return new PPConfig();
    }

    public ArrayList<Dictionary> accountProviders() {
        // Null rather than an empty list, so callers must check for it.
        return null;
    }

    public ArrayList<Dictionary> settingsProviders() {
        return null;
    }

    public ArrayList<String> arrayForKey(String key) {
        return null;
    }

    public Dictionary analyticsDictionary() {
        Dictionary analytics = new Dictionary();
        BoltConfig config = App.getConfig();
        if (config != null)
            for (String module : config.analyticsModules)
                if (!module.trim().isEmpty())
                    analytics.setObject(Boolean.TRUE, module.trim());
        return analytics;
    }

    public boolean enableDocPicker() {
        return false;
    }

    public boolean enableCanZoomPages() {
        return false;
    }
}
