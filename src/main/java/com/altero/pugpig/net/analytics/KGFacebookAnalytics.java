/*
 * Forwards login, logout, subscription and purchase events to the Facebook SDK through one logger.
 * init reads 'Application Id' and 'Display Name' from the config dictionary and passes them, with
 * the app context, to static calls on j_2. It then registers a com.facebook.applinks callback that
 * hands any non-null link data to the AppDelegate as a deep link, and only after that creates the
 * logger. Every track method checks that logger first, so with no config or an empty id all
 * tracking silently does nothing.
 */
package com.altero.pugpig.net.analytics;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.applinks.a_2;
import com.facebook.c0.g_2;
import com.facebook.j_2;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;

import java.math.BigDecimal;
import java.util.Currency;

public class KGFacebookAnalytics extends KGAnalyticsContext {
    /**
     * Stays null unless init found a non-empty Application Id; each track method returns early on
     * null, so init must run first for anything to be logged.
     */
    private g_2 logger;

    @Override
    public Object init(Dictionary config) {
        if (config != null) {
            // The casts require these entries, when present, to be strings; another type throws
            // ClassCastException here.
            String applicationId = (String)config.objectForKey("Application Id");
            String displayName = (String)config.objectForKey("Display Name");

            // TextUtils.isEmpty covers both a missing key (null) and an empty string; either one
            // skips all setup and leaves logger null.
            if (!TextUtils.isEmpty(applicationId)) {
                Context context = Application.context();
                j_2.F(applicationId);
                j_2.G(displayName);
                j_2.C(context);

                j_2.H(true);
                j_2.E(true);

                // The lambda only acts on non-null link data, and it casts Application.delegate()
                // to AppDelegate, so the delegate must be of that type whenever a link arrives.
                a_2.c(context, appLinkData -> {
                    if (appLinkData != null) {
                        ((AppDelegate) Application.delegate()).handleDeepLink(appLinkData.g());
                    }
                });

                // Assigned after the j_2 calls and the link callback; because every tracker checks
                // this field, nothing is logged until that whole sequence has run.
                logger = g_2.j(context);
            }
            else {
                PPLog.Log("KGFacebookAnalytics - 'Application Id' is not set or empty in config.plist");
            }
        }
        else {
            PPLog.Log("KGFacebookAnalytics - No KGFacebookAnalytics config dictionary in config.plist");
        }

        // The base init runs in every branch, configured or not.
        return super.init();
    }

    @Override
    public void trackLogin() {
        if (logger == null) return;

        logger.g("login");
    }

    @Override
    public void trackLoginFailedWithError(AuthError error) {
        if (logger == null) return;

        // error must not be null, since its code is read unconditionally; codes outside the five
        // cases leave the description empty, and 'loginfailed' is still logged.
        String errorString = "";
        switch (error.code()) {
            case AuthError.NoInternetConnection:
                errorString = "KGAuthErrorNoInternetConnection";
                break;
            case AuthError.SignIn:
                errorString = "KGAuthErrorSignIn";
                break;
            case AuthError.SubscriptionExpired:
                errorString = "KGAuthErrorSubscriptionExpired";
                break;
            case AuthError.NetworkFailure:
                errorString = "KGAuthErrorNetworkFailure";
                break;
            case AuthError.Unknown:
                errorString = "KGAuthErrorUnknown";
                break;
        }

        Bundle parameters = new Bundle();
        parameters.putString("fb_description", errorString);

        logger.h("loginfailed", parameters);
    }

    @Override
    public void trackLogout() {
        if (logger == null) return;

        logger.g("logout");
    }

    @Override
    public void trackPreviewAction(Document document) {
        if (logger == null) return;

        Bundle parameters = new Bundle();
        // Uses the same event name as trackSubscriptionAction; only this fb_content_id parameter,
        // the document's uuid, tells a preview apart from a plain subscription action.
        parameters.putString("fb_content_id", document.uuid());

        logger.h("subscriptionaction", parameters);
    }

    @Override
    public void trackSingleIssuePurchase(String productName, String currency, double totalValueSpent,
                                         String transactionTrackingId, String userTrackingId) {
        if (logger == null) return;

        // Example: a current screen named 'PageView' or 'IssuePageView' gives 'purchasesample',
        // and any other screen gives 'purchase'; contains() is case-sensitive.
        String description = currentScreen().contains("PageView") ? "purchasesample" : "purchase";

        Bundle parameters = new Bundle();
        parameters.putString("fb_content_id", productName);
        parameters.putString("fb_description", description);

        // Currency.getInstance throws for a null or non-ISO 4217 code such as 'usd', so currency
        // must be an upper-case ISO code; BigDecimal.valueOf keeps 4.99 as 4.99 rather than its
        // binary expansion. transactionTrackingId and userTrackingId are not sent.
        logger.i(BigDecimal.valueOf(totalValueSpent), Currency.getInstance(currency), parameters);
    }

    @Override
    public void trackSubscriptionAction() {
        if (logger == null) return;

        logger.g("subscriptionaction");
    }

    @Override
    public void trackSubscriptionChosen(String subscriptionGroupUuid) {
        if (logger == null) return;

        Bundle parameters = new Bundle();
        parameters.putString("fb_content_id", subscriptionGroupUuid);

        logger.h("subscriptionchosen", parameters);
    }

    @Override
    public void trackSubscriptionPurchase(String subscriptionGroupUuid, String currency,
                                          double totalValueSpent, String transactionTrackingId,
                                          String userTrackingId) {
        if (logger == null) return;

        Bundle parameters = new Bundle();
        parameters.putString("fb_content_id", subscriptionGroupUuid);
        // Fixed description, unlike single-issue purchases, whose description depends on the
        // current screen.
        parameters.putString("fb_description", "subscriptionpurchase");

        logger.i(BigDecimal.valueOf(totalValueSpent), Currency.getInstance(currency), parameters);
    }
}
