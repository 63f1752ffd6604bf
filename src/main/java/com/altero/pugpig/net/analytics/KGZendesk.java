/*
 * Sets up the Zendesk support SDK from config and manages the identity it uses. init marks the
 * integration available only when App Id, Client Id and ZenDesk Url are all non-empty strings.
 * setCustomUserProperties stores the user's name and email in UserDefaults until authentication
 * has happened, and authenticateUser later reads those stored values to build an anonymous
 * identity. The static flags are shared by all instances, so authenticateUser does anything only
 * after some instance's init has succeeded.
 */
package com.altero.pugpig.net.analytics;

import android.text.TextUtils;

import c.e.c.a_2;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.UserDefaults;

import zendesk.core.AnonymousIdentity;
import zendesk.core.Identity;
import zendesk.core.Zendesk;
import zendesk.support.Support;

public class KGZendesk extends KGAnalyticsContext {
    /**
     * Static: set by a successful init and read by authenticateUser and isAvailable; never
     * cleared.
     */
    private static boolean available = false;
    /**
     * Prevents setting the identity twice in one process; it is not persisted, unlike the
     * 'pp_zendesk_authenticated' default written below.
     */
    private static boolean authenticated = false;

    public static void authenticateUser() {

        if (!available || authenticated) return;

        UserDefaults defaults = new UserDefaults();

        String username = defaults.stringForKey("pp_zendesk_username");
        String userEmail = defaults.stringForKey("pp_zendesk_email");

        // The persisted flag is set before the identity is built; from then on
        // setCustomUserProperties stops overwriting the stored name and email, in later runs too.
        defaults.setBool(true, "pp_zendesk_authenticated");
        defaults.synchronize();

        // Either value is null when nothing was stored; the log below prints '(null)' for those.
        Identity identity = new AnonymousIdentity.Builder()
                .withNameIdentifier(username)
                .withEmailIdentifier(userEmail)
                .build();

        Zendesk.INSTANCE.setIdentity(identity);
        authenticated = true;

        PPLog.Log("KGZendesk setting identity to %@ / %@", username == null ? "(null)" : username, userEmail == null ? "(null)" : userEmail);
    }

    public static boolean isAvailable() {
        return available;
    }

    @Override
    public Object init(Dictionary config) {
        // The base init runs first, whether or not the settings are valid; its return value is
        // ignored, and this is returned.
        super.init(config);

        Object appId = config.objectForKey("App Id");
        // Each of the three settings is nulled unless it is a non-empty String, so a wrong type
        // such as a number counts as missing and is logged.
        if (appId instanceof String == false || TextUtils.isEmpty((String)appId)) {
            PPLog.Log("ZenDesk integration: App Id missing");
            appId = null;
        }

        Object clientId = config.objectForKey("Client Id");
        if (clientId instanceof String == false || TextUtils.isEmpty((String)clientId)) {
            PPLog.Log("ZenDesk integration: Client Id missing");
            clientId = null;
        }

        Object zendeskUrl = config.objectForKey("ZenDesk Url");
        if (!(zendeskUrl instanceof String) || TextUtils.isEmpty((String)zendeskUrl)) {
            PPLog.Log("ZenDesk integration: ZenDesk Url missing");
            zendeskUrl = null;
        }

        if (zendeskUrl != null && appId != null && clientId != null) {
            Object logLevel = config.objectForKey("Log Level");
            // Only a Number above 0 triggers this; a string or 0 leaves it untouched.
            if (logLevel instanceof Number && ((Number) logLevel).intValue() > 0) {
                a_2.j(true);
            }

            // Zendesk is initialised before Support, which receives the Zendesk instance;
            // available is set only after both calls return.
            Zendesk.INSTANCE.init(Application.context(), (String)zendeskUrl, (String)appId, (String)clientId);

            Support.INSTANCE.init(Zendesk.INSTANCE);

            available = true;
        }

        return this;
    }

    @Override
    public void setCustomUserProperties(Dictionary properties) {
        // A null argument is treated as an empty dictionary, and an unchanged property map returns
        // early, so repeated identical calls do not touch UserDefaults.
        if (properties == null) properties = new Dictionary();
        if (properties.map().equals(customUserProperties().map())) {
            return;
        }

        super.setCustomUserProperties(properties);

        UserDefaults defaults = new UserDefaults();
        if (!defaults.boolForKey("pp_zendesk_authenticated")) {
            String username = userInfoPropertyString(properties, "http://schema.pugpig.com/attribute/name");
            String userEmail = userInfoPropertyString(properties, "http://schema.pugpig.com/attribute/email");

            // Written only when at least one value is present; a missing one is still stored as
            // null alongside the other.
            if (username != null || userEmail != null) {
                defaults.setObject(username, "pp_zendesk_username");
                defaults.setObject(userEmail, "pp_zendesk_email");
                defaults.synchronize();
            }
        }
    }
}
