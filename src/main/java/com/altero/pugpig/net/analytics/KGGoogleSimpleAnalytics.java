/*
 * Sends screens, events and e-commerce purchases to Google Analytics through one tracker, which
 * init creates from the config dictionary. init must run before any setter or track call, since
 * all of them use _tracker. Each screen or event hit gets custom dimensions from three sources,
 * combined in applyCustomDimensionsFromContext. These are fixed context keys mapped to slots 1–15,
 * then screen and user properties whose schema keys end in '#n' with n of at least 18.
 * setCustomUserProperties also picks the user id out of those user properties, and purchases are
 * sent as one product action plus a 'purchase' transaction.
 */
package com.altero.pugpig.net.analytics;

import android.text.TextUtils;

import com.google.android.gms.analytics.c_2;
import com.google.android.gms.analytics.d_2;
import com.google.android.gms.analytics.f_2;
import com.google.android.gms.analytics.g.a_2;
import com.google.android.gms.analytics.g.b_2;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A SimpleAnalytics subclass to pass analytics event data to Google Analytics.
 */
public class KGGoogleSimpleAnalytics extends SimpleAnalytics {

    /*
     * Custom dimensions for Google Analytics (aka slots):
     * 1  -> feed
     * 2  -> orientation
     * 3  -> Connectivity
     * 4  -> Subscriber Status
     * 5  -> edition name
     * 6  -> edition price
     * 7  -> page type
     * 8  -> page number
     * 9  -> page name
     * 10 -> section
     * 11 -> author name
     * 12 -> not set here
     * 13 -> not set here
     * 14 -> Audio Elapsed Time
     * 15 -> Audio Total Time
     */
    private final String gaTrackedDimensions[] = {
            "KGAnalyticsContextFeed",           /* index: 1 */
            "KGAnalyticsContextOrientation",    /* index: 2 */
            "KGAnalyticsContextConnectivity",   /* index: 3 */
            "KGAnalyticsContextSubscriberStatus", /* index: 4 */
            "KGAnalyticsContextEditionName",  /* index: 5 */
            "KGAnalyticsContextEditionCost",  /* index: 6 */
            "KGAnalyticsContextPageType",     /* index: 7 */
            "KGAnalyticsContextPageNumber",   /* index: 8 */
            "KGAnalyticsContextPageName",     /* index: 9 */
            "KGAnalyticsContextSection",      /* index: 10 */
            "KGAnalyticsContextAuthor",       /* index: 11 */
            null,                           /* index: 12 */
            null,                           /* index: 13 */
            "KGAnalyticsContextAudioElapsedSeconds",          /* index: 14 */
            "KGAnalyticsContextAudioTotalSeconds",            /* index: 15 */
    };

    /**
     * Created once in init and never reset; setAppName, setVersion, setCustomUserProperties and
     * every track method dereference it, so calling them before init throws NullPointerException.
     */
    private f_2 _tracker;

    @Override
    public Object init(Dictionary config)
    {
        String trackingIdentifier = (String)config.objectForKey("Google Analytics Tracking ID");
        // A missing key means anonymize (true), and only an explicit false turns it off;
        // advertising features below default the other way, off unless the key is present and
        // true.
        boolean anonymizeIP = config.objectForKey("Anonymize IP") == null || config.boolForKey("Anonymize IP");

        // -1 marks 'not configured'. integerForKey only runs when the key exists, and any value of
        // 0 or above is passed on later, so 0 is forwarded while a configured negative number is
        // ignored.
        int dispatchPeriod = -1;
        if (config.objectForKey("Dispatch Period") != null) {
            dispatchPeriod = config.integerForKey("Dispatch Period");
        }

        boolean advertisingFeaturesEnabled = config.objectForKey("Enable Advertising Features") != null && config.boolForKey("Enable Advertising Features");

        com.google.android.gms.analytics.a_2 analytics = com.google.android.gms.analytics.a_2.i(Application.context());

        _tracker = analytics.l(trackingIdentifier);
        _tracker.c1(anonymizeIP);
        _tracker.Z0(advertisingFeaturesEnabled);

        // The advertising-id lookup runs on its own thread and only logs the id and its limited
        // flag, or the failure message; nothing else reads the result, and init does not wait for
        // it.
        Thread getAdvertisingIdThread = new Thread(() -> {
            try {
                c.b.a.d.a.a.a_2.a_3 adInfo = c.b.a.d.a.a.a_2.b(Application.context());
                PPLog.Log("GoogleAnalytics: Advertising ID (IDFA): %s (limited ? %s)", adInfo.a(), adInfo.b());
            } catch (Exception e) {
                PPLog.Log("GoogleAnalytics: Failed to get Advertising ID (IDFA): %s", e.getLocalizedMessage());
            }
        });
        getAdvertisingIdThread.start();

        if (dispatchPeriod >= 0) analytics.o(dispatchPeriod);

        // The base class receives the same config only after the tracker has been configured.
        return super.init(config);
    }

    @Override
    public void setAppName(String appName)
    {
        super.setAppName(appName);
        _tracker.d1(appName);
    }

    @Override
    public void setCustomUserProperties(Dictionary properties)
    {
        super.setCustomUserProperties(properties);

        // Only keys that pass customDimensionIndexFromKey (schema prefix, '#n', n of at least 18)
        // and start with the UserID prefix count; a key ending 'UserID#20' holding ['abc'] yields
        // 'abc'. If several keys match, the last one visited wins.
        String userId = null;
        Dictionary userProperties = customUserProperties();
        if (userProperties != null) {
            for (String key : userProperties.allKeys()) {

                int customVariableIndex = customDimensionIndexFromKey(key);
                if (customVariableIndex != -1) {

                    String safeString = safeStringContextValue(userProperties.map(), key);
                    if (safeString != null && key.startsWith("http://schema.pugpig.com/custom_analytics/UserID")) {
                        userId = safeString;
                    }
               }
            }
        }

        // Runs even when no user id was found, passing null under '&uid'.
        _tracker.b1("&uid", userId);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Passes the inverse of enabled to the shared analytics instance and, unlike the other
        // setters, does not call super.
        com.google.android.gms.analytics.a_2.i(Application.context()).m(!enabled);
    }

    @Override
    public void setVersion(String appVersion)
    {
        super.setVersion(appVersion);
        _tracker.e1(appVersion);
    }

    // Tracking
    @Override
    public void trackEvent(String name, HashMap<String,Object> context)
    {
        // A null context gives an empty label, but a context without 'KGAnalyticsContextLabel'
        // gives null; a non-String label there throws ClassCastException.
        String label = context != null ? (String)context.get("KGAnalyticsContextLabel") : "";

        com.google.android.gms.analytics.b_2 eventBuilder = new com.google.android.gms.analytics.b_2();
        eventBuilder.f(name);
        eventBuilder.h(label);

        // context may be null here; safeStringContextValue then yields null for every fixed
        // dimension.
        applyCustomDimensionsFromContext(eventBuilder, context);

        _tracker.a1(eventBuilder.b());
    }

    @Override
    public void trackScreen(String name, HashMap<String,Object> context)
    {
        // The name goes to the tracker before the hit is built and sent, so the hit carries only
        // the dimensions.
        _tracker.f1(name);
        c_2<d_2> eventBuilder = new d_2();
        applyCustomDimensionsFromContext(eventBuilder, context);
        _tracker.a1(eventBuilder.b());
    }

    @Override
    public void trackSingleIssuePurchase(String productName, String currency, double totalValueSpent,
                                         String transactionTrackingId, String userTrackingId) {
        super.trackSingleIssuePurchase(productName, currency, totalValueSpent, transactionTrackingId, userTrackingId);
        // Spaces are stripped from the store name and a suffix is added: 'My Store' becomes
        // 'MyStoreSinglePurchase', and a null or empty userTrackingId gives just 'SinglePurchase'.
        // userTrackingId is also passed on as the store provider.
        String transactionType = (!TextUtils.isEmpty(userTrackingId) ? userTrackingId.replace(" ", "") : "") + "SinglePurchase";
        trackPurchaseForTransaction(transactionType, productName, currency, totalValueSpent, transactionTrackingId, userTrackingId, "Single Issue");
    }

    @Override
    public void trackSubscriptionPurchase(String subscriptionId, String currency, double totalValueSpent,
                                          String transactionTrackingId, String userTrackingId) {
        super.trackSubscriptionPurchase(subscriptionId, currency, totalValueSpent, transactionTrackingId, userTrackingId);
        // Same naming as single issues with the 'Subscriber' suffix: 'My Store' becomes
        // 'MyStoreSubscriber'.
        String transactionType = (!TextUtils.isEmpty(userTrackingId) ? userTrackingId.replace(" ", "") : "") + "Subscriber";
        trackPurchaseForTransaction(transactionType, subscriptionId, currency, totalValueSpent, transactionTrackingId, userTrackingId, "Subscription");
    }

    /**
     * Builds one hit that carries both parts. The product action gets the type, product id, 1, the
     * price and the category. The transaction gets the transaction id, the store provider and that
     * same price.
     */
    private void trackPurchaseForTransaction(String transactionType, String productId, String currency, double price, String transactionId, String storeProvider, String itemCategory) {

        c_2<d_2> trackerBuilder = new d_2();

        a_2 productAction = new a_2();
        b_2 transaction = new b_2("purchase");

        productAction.d(transactionType);
        productAction.c(productId);
        productAction.f(1);
        productAction.e(price);
        productAction.b(itemCategory);          /* Product Category: Single Issue or Subscription */

        transaction.d(transactionId);
        transaction.c(storeProvider);
        transaction.e(price);

        trackerBuilder.a(productAction);
        ((d_2) trackerBuilder).e(transaction);
        // An empty or null currency skips this call rather than sending an empty code, and the
        // call comes before the hit is sent.
        if (!TextUtils.isEmpty(currency))
            _tracker.b1("&cu", currency);
        _tracker.a1(trackerBuilder.b());

        PPLog.Log("Sending e-commerce transaction (%s Purchase) event with data:\n\tStore Provider %s\n\tProduct ID: %s\n\tTransaction ID: %s\n\tPrice: %f\n\tCurrency: %s",
                transactionType, storeProvider, productId, transactionId, price, currency);
    }

    /**
     * Property values are cast to ArrayList<String>, so screen and user properties under
     * custom-analytics keys must be lists; only their first element is used, and empty lists are
     * skipped.
     */
    private void applyCustomDimensionsFromContext(c_2<?> builder, Map<String,Object> context)
    {
        // Static custom dimensions
        for (int i=0; i<gaTrackedDimensions.length; i++) {
            String dimensionName = gaTrackedDimensions[i];
            if (dimensionName != null) {
                // Array position i goes to slot i+1, so position 0 ('KGAnalyticsContextFeed') is
                // slot 1, and the null entries at positions 11 and 12 leave slots 12 and 13 unset.
                builder.d(i+1/* custom dimensions are indexed from 1, while our nomenclature is 0-based*/,
                        safeStringContextValue(context, dimensionName));
            }
        }

        // Custom screen dimensions
        for (String key : customScreenProperties().allKeys()) {

            // Property indexes are at least 18, so they never collide with the fixed slots 1–15;
            // user properties are applied after screen properties.
            int customVariableIndex = customDimensionIndexFromKey(key);
            if (customVariableIndex != -1) {

                @SuppressWarnings("unchecked") ArrayList<String> values = (ArrayList<String>)customScreenProperties().objectForKey(key);
                if (!values.isEmpty()) {
                    builder.d(customVariableIndex, values.get(0));
                }
            }

        }

        // Custom user dimensions
        for (String key : customUserProperties().allKeys()) {

            int customVariableIndex = customDimensionIndexFromKey(key);
            if (customVariableIndex != -1) {

                @SuppressWarnings("unchecked") ArrayList<String> values = (ArrayList<String>)customUserProperties().objectForKey(key);
                if (!values.isEmpty()) {
                    builder.d(customVariableIndex, values.get(0));
                }
            }
        }
    }

    /**
     * Returns the number after '#' for keys under the custom_analytics prefix, otherwise -1. For
     * example, '.../custom_analytics/Plan#20' gives 20, while '#5' falls below 18 and becomes -1.
     * A key without '#' or outside the prefix gives -1.
     */
    private int customDimensionIndexFromKey(String key)
    {
        int customVariableIndex = -1;
        if (key.startsWith("http://schema.pugpig.com/custom_analytics/")) {
            int hashIndex = key.indexOf('#');

            if (hashIndex != -1) {
                customVariableIndex = StringUtils.stringIntegerValue(key.substring(hashIndex + 1));
                if (customVariableIndex < 18) {
                    customVariableIndex = -1;
                }
            }
        }

        return customVariableIndex;
    }

    /**
     * Reduces a context value to a String: the first element of a non-empty ArrayList, the String
     * itself, or null for a null map, missing key, empty list or any other type, including List
     * types that are not ArrayList.
     */
    private String safeStringContextValue(Map<String,Object> map, String key)
    {
        Object value = map != null ? map.get(key) : null;

        String stringValue = null;
        if (value instanceof ArrayList) {
            @SuppressWarnings("unchecked") ArrayList<String> stringArrayValue = (ArrayList<String>)value;
            if (stringArrayValue.size() > 0) {
                stringValue = stringArrayValue.get(0);
            }
        }
        else if (value instanceof String) {
            stringValue = (String)value;
        }

        return stringValue;
    }
}
