/*
 * Combines several authorisation sources into one answer about access: a sign-in authorisation
 * (pugpigAuthorisation), a voucher authorisation, and one app-store authorisation that
 * addStoreAuths picks from the googleplay or amazon options. The constructor only creates the two
 * unconfigured sign-in objects and registers a broadcast handler; addProviders must run afterwards
 * to configure them and pick a store, and until then the store fields are null and every store
 * query reports unavailable. Store broadcasts are handled on the main thread, compared with a
 * saved snapshot of subscription state, and passed to the onAuthChanged listeners only when
 * something changed. Each listener notification also rebuilds the static icon list from user-info
 * tags. Many queries call userInfo(), which merges attributes from all enabled authorisations and
 * refreshes collectionAccessToken as a side effect.
 */
package com.altero.pugpigbolt.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.android.billingclient.api.SkuDetails;
import com.altero.pugpig.net.auth.AmazonAuthorisation;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.auth.GooglePlayAuthorisation;
import com.altero.pugpig.net.auth.LoginProvider;
import com.altero.pugpig.net.auth.PugpigAuthorisation;
import com.altero.pugpig.net.auth.PugpigAuthorisation.AuthSessionType;
import com.altero.pugpig.net.auth.PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler;
import com.altero.pugpig.net.auth.PugpigVoucherAuthorisation;
import com.altero.pugpig.net.auth.WebLoginProvider;
import com.altero.pugpig.net.auth.WebLoginProviderManagementActivity;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.DeviceIdentity;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpigaudio.util.RunnableWith;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.FeedResult;
import com.altero.pugpigbolt.ui.util.AlertUtils;
import com.altero.pugpigbolt.util.ICallableWith;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.TimeUtils;

import java.net.URL;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Implements the login completion handler so that run(AuthError) can be passed to login flows; the
 * public getLoginIntent overloads and login() pass this object in as the handler.
 */
public class Auth implements PugpigAuthorisationLoginCompletionHandler {
    /**
     * Query parameter name that getDefaultParams pairs with the URL-encoded device identity.
     */
    private static final String KGAuthDeviceIdParamName = "uuid";
    /**
     * Static, so it is shared by every Auth instance; updateAvailableIcons clears and refills this
     * same list object rather than replacing it.
     */
    private static ArrayList<String> availableIcons = new ArrayList<String>();
    /**
     * Static listener map keyed by a caller-chosen int; adding under an existing key replaces the
     * earlier runnable.
     */
    private static Map<Integer, Runnable> onAvailableIconsChanged = new HashMap<>();

    /**
     * Becomes true once any provider or store is configured and is never set back to false.
     */
    private boolean enabled = false;
    private final PugpigAuthorisation pugpigAuthorisation;
    private final PugpigVoucherAuthorisation pugpigVoucherAuthorisation;
    /**
     * Stays null until addGoogleStoreAuth runs with a non-null base URL; isGoogleStoreAvailable
     * checks for null before any use.
     */
    private GooglePlayAuthorisation googlePlayAuthorisation;
    /**
     * Stays null unless addStoreAuths picks the amazon store; isAmazonStoreAvailable checks for
     * null.
     */
    private AmazonAuthorisation amazonAuthorisation;
    /**
     * Amazon product ids from config, passed to amazonAuthorisation.updateProducts when an access
     * broadcast arrives.
     */
    private List<String> amazonSubscriptionIds;
    /**
     * Ordered list of amazon subscription ids; numberActiveStoreSubscriptions, storeSubscriptionId
     * and storeSubscribe all read it by index.
     */
    private List<String> activeAmazonSubscriptionIds;
    /**
     * Ordered list of googleplay subscription ids, read by index in the same way as the amazon
     * list.
     */
    private List<String> activeGoogleSubscriptionIds;

    /**
     * Last amazon subscription flag seen; the broadcast handler compares against it to decide
     * whether listeners need to be told.
     */
    private boolean knownAmazonSubscriptionState;
    /**
     * Copy of the last amazon entitlement list; it starts as null, so the first broadcast that
     * returns a non-null list counts as a change.
     */
    private List<String> knownAmazonAllowedIssues;

    /**
     * Last googleplay subscription flag seen, seeded by addGoogleStoreAuth.
     */
    private boolean knownGoogleSubscriptionState;
    /**
     * Copy of the last googleplay allowed-issues list; like the amazon one it starts as null.
     */
    private List<String> knownGoogleAllowedIssues;

    /**
     * Built on first use by getDefaultParams and reused after that.
     */
    private String defaultParams;
    /**
     * Per-instance listeners that receive an error message, null, or an empty string;
     * addOnAuthChanged rejects duplicate keys.
     */
    private Map<Integer, IRunnableWith<String>> onAuthChanged = new HashMap<>();
    private final Context context;
    /**
     * Overwritten on each userInfo() call with the custom collection_access_token attribute, or
     * null when no authorisation supplies it.
     */
    public String collectionAccessToken;

    /**
     * Prefix for custom attribute keys in the userInfo map; the collection access token key is
     * built from it.
     */
    public static String CustomAttributeScheme = "http://schema.pugpig.com/attribute/";

    /**
     * At this point no provider is configured, so the updateAvailableIcons call here can only use
     * whatever the two new sign-in objects report from userInfo.
     */
    public Auth(Context context) {
        this.context = context;
        pugpigAuthorisation = new PugpigAuthorisation();
        pugpigVoucherAuthorisation = new PugpigVoucherAuthorisation();
        updateAvailableIcons();

        // Broadcasts may arrive off the main thread, so every step is posted to the main looper;
        // that is where listeners, analytics and the AlertDialog need to run.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        HashMap<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> map = new HashMap<>();
        map.put(
                AppBroadcastReceiver.Action.AuthorisationUpdated,
                new IRunnableWith<Bundle>() {
                    @Override
                    public void run(Bundle bundle) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The broadcast bundle carries "provider" (the store id), "type"
                                // (a ChangeType), and for purchases also "identifier" and "extra".
                                String provider = bundle.getString("provider");
                                Authorisation.ChangeType type = (Authorisation.ChangeType) bundle.get("type");

                                if(provider != null) {
                                    if(provider.equals("amazon")) {
                                        if(type == Authorisation.ChangeType.access) {
                                            if (amazonSubscriptionIds != null && !amazonSubscriptionIds.isEmpty()) {
                                                // This assumes an "amazon" broadcast only arrives
                                                // when addAmazonStoreAuth has created
                                                // amazonAuthorisation. Otherwise this line and the
                                                // entitlement check below would dereference null.
                                                amazonAuthorisation.updateProducts(new HashSet<>(amazonSubscriptionIds));
                                            }
                                            // After pushing the configured ids, this also asks the
                                            // active store for the product ids listed in the
                                            // catalog feed, which arrive asynchronously.
                                            storeRefreshProducts();
                                        }

                                        // Runs for every amazon broadcast type, not only access,
                                        // so a purchase or subscribe event can also trigger the
                                        // state comparison.
                                        boolean amazonSubscription = amazonAuthorisation.hasPurchasedSubscription();
                                        ArrayList<String> amazonAllowedIssues = amazonAuthorisation.entitlements();

                                        // Example: the snapshot holds false with a null list and
                                        // the store now reports true with ["a"]; the flags differ,
                                        // so listeners get null and the snapshot becomes true and
                                        // a copy of ["a"]. Equal flags and equal lists, including
                                        // both null, notify nobody.
                                        if (knownAmazonSubscriptionState != amazonSubscription
                                                || !Objects.equals(knownAmazonAllowedIssues, amazonAllowedIssues)) {
                                            callbackAuthChanges(null);
                                            knownAmazonSubscriptionState = amazonSubscription;
                                            // The list is copied so that a later in-place change
                                            // to the store's own list still differs from the
                                            // snapshot.
                                            knownAmazonAllowedIssues = amazonAllowedIssues == null ? null : new ArrayList<>(amazonAllowedIssues);
                                        }
                                    } else if(provider.equals("googleplay")) {

                                        // Same snapshot comparison as the amazon branch, but using
                                        // allowedIssues() from the googleplay authorisation.
                                        boolean googleSubscription = googlePlayAuthorisation.hasPurchasedSubscription();
                                        ArrayList<String> googleAllowedIssues = googlePlayAuthorisation.allowedIssues();

                                        if (knownGoogleSubscriptionState != googleSubscription
                                                || !Objects.equals(knownGoogleAllowedIssues, googleAllowedIssues)) {
                                            callbackAuthChanges(null);
                                            knownGoogleSubscriptionState = googleSubscription;
                                            knownGoogleAllowedIssues = googleAllowedIssues == null ? null : new ArrayList<>(googleAllowedIssues);
                                        }
                                    }

                                    // Analytics for a single purchase; the amazon path has no
                                    // price data, so it sends empty strings and 0.0.
                                    if (type == Authorisation.ChangeType.purchase) {
                                        String identifier = bundle.getString("identifier");
                                        if(provider.equals("amazon")) {
                                            App.getAnalytics().trackSinglePurchase(identifier, "", 0.0, "", provider);
                                        } else if(provider.equals("googleplay")) {
                                            // For googleplay, "extra" carries the order id that is
                                            // sent to analytics together with the price looked up
                                            // by product identifier.
                                            String orderId = bundle.getString("extra");
                                            App.getAnalytics().trackSinglePurchase(identifier, googlePlayAuthorisation.priceCurrency(identifier),  googlePlayAuthorisation.priceValue(identifier), orderId, provider);
                                        }
                                    }

                                    if(type == Authorisation.ChangeType.subscribe) {
                                        String identifier = bundle.getString("identifier");
                                        if(provider.equals("amazon")) {
                                            App.getAnalytics().trackSubscriptionPurchase(identifier, "", 0.0, "", provider);
                                        } else if(provider.equals("googleplay")) {
                                            String orderId = bundle.getString("extra");
                                            App.getAnalytics().trackSubscriptionPurchase(
                                                    identifier,
                                                    googlePlayAuthorisation.priceCurrency(identifier),
                                                    googlePlayAuthorisation.priceValue(identifier),
                                                    orderId,
                                                    provider
                                            );

                                            // The linking prompt appears only when an activity is
                                            // in the foreground and canLinkSubscription passes all
                                            // of its checks.
                                            Activity activity = App.foregroundActivity();
                                            if (activity != null && canLinkSubscription()) {
                                                String title = StringUtils.getLocalisableString(R.string.pugpig_title_receiptregistration);
                                                String message = StringUtils.getLocalisableString(R.string.pugpig_copy_receiptregistration);
                                                String positiveText = StringUtils.getLocalisableString(R.string.pugpig_button_receiptregistration_register);
                                                String negativeText = StringUtils.getLocalisableString(R.string.pugpig_button_receiptregistration_cancel);

                                                // Not cancelable, so the user has to press a button;
                                                // the negative button only dismisses the dialog.
                                                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.ThemeOverlay_AppCompat_Dialog_Alert)
                                                        .setCancelable(false)
                                                        .setTitle(title)
                                                        .setPositiveButton(
                                                                positiveText,
                                                                (dialog, which) -> {
                                                                    // getLinkSubscriptionIntent returns null when
                                                                    // linking happened straight away or could not start,
                                                                    // so an activity is launched only for the
                                                                    // sign-in/register case.
                                                                    Intent intent = getLinkSubscriptionIntent(activity);
                                                                    if (intent != null) {
                                                                        activity.startActivity(intent);
                                                                    }
                                                                }
                                                        )
                                                        .setNegativeButton(negativeText, null);

                                                // The message is optional; an empty localised string
                                                // leaves the dialog with a title only.
                                                if (!TextUtils.isEmpty(message)) {
                                                    builder.setMessage(message);
                                                }

                                                builder.show();
                                            }
                                        }
                                    } else if(type == Authorisation.ChangeType.login) {
                                        callbackAuthChanges(null);
                                    }
                                }
                            }
                        });
                    }
                }
        );
        // Registered with the application context, so the handler is not tied to the lifetime of
        // any one activity.
        AppBroadcastReceiver.register(App.getContext(), map);
    }

    /**
     * Each configured auth entry goes to one of the two sign-in objects, decided by its type;
     * after that, exactly one store choice is made.
     */
    public void addProviders() {
        for (BoltConfig.AuthConfig authConfig : App.getConfig().authProviders) {
            addPugpigAuth(
                    authConfig.key,
                    authConfig.type,
                    authConfig.url,
                    authConfig.allowRegistration,
                    authConfig.getLoginProvider()
            );
        }
        addStoreAuths();
    }

    /**
     * Entries with an empty name, a null URL, or an empty URL form are skipped without any
     * message, and enabled stays unchanged for them.
     */
    private void addPugpigAuth(final String name, String type, URL remoteUrl, boolean registerReceiptEndpoint, LoginProvider loginProvider) {
        if(!TextUtils.isEmpty(name) && remoteUrl != null && !TextUtils.isEmpty(remoteUrl.toExternalForm())) {
            // The migration runs with the entry name before initWithName configures the object
            // under that name.
            PugpigAuthorisation.migratePublishAuthorisation(name);

            enabled = true;

            // A base path ending in "auth" gets a trailing slash, so the endpoints become
            // "auth/sign_in/?%s", "auth/renew_token/?token=%s" and so on; the %s placeholders are
            // left for the authorisation object to fill.
            String domain = remoteUrl.toExternalForm();
            if(!domain.endsWith("/"))
                domain += "/";
            final String loginUrl = domain+"sign_in/?%s";
            final String renewUrl = domain+"renew_token/?token=%s";
            final String subscribeUrl = domain+"verify_subscription/?token=%s";

            // Only the exact type "PugpigVoucher" selects the voucher object; any other type
            // string configures the main sign-in object.
            PugpigAuthorisation authorisation = type.equals("PugpigVoucher") ? pugpigVoucherAuthorisation : pugpigAuthorisation;
            authorisation.setDefaultParams(getDefaultParams());
            authorisation.initWithName(name, loginUrl, renewUrl, subscribeUrl, "");
            authorisation.loginProvider = loginProvider;

            // The postback endpoint is set only when the entry allows registration and the main
            // sign-in object's login provider is a WebLoginProvider.
            if (registerReceiptEndpoint && supportsAutoReceiptPostback()) {
                authorisation.registerReceiptEndpoint = domain+"receipt_postback_googleplay/";
            }
        }
    }

    /**
     * The cached string starts with "&" so it can be appended to a query that already has
     * parameters, giving "&uuid=<encoded device id>".
     */
    public String getDefaultParams() {
        if (defaultParams == null) {
            defaultParams = "&" + KGAuthDeviceIdParamName + "=" + DeprecatedUtils.urlEncode(DeviceIdentity.deviceIdentity());
        }
        return defaultParams;
    }

    /**
     * The store is chosen in priority order: a forced string resource, then the installing store's
     * package, then what the config provides. At most one of the two add methods is called.
     */
    private void addStoreAuths() {
        boolean useGoogleStore = false;
        boolean useAmazonStore = false;
        BoltConfig config = App.getConfig();

        String reason = null;
        // Only the exact values "googleplay" and "amazon" force a store; any other value, or none,
        // falls through to the installer check.
        String forcedStoreId = StringUtils.getNamedLocalisableString("forced_app_store");
        if ("googleplay".equals(forcedStoreId)) {
            reason = "selected by force";
            useGoogleStore = true;
        } else if ("amazon".equals(forcedStoreId)) {
            reason = "selected by force";
            useAmazonStore = true;
        } else if (isInstallingStore("com.android.vending")) {
            reason = "selected from installer";
            useGoogleStore = true;
        } else if (isInstallingStore("com.amazon.venezia")) {
            reason = "selected from installer";
            useAmazonStore = true;
        } else {
            // A googleplay backend counts as provided only with both a base URL and at least one
            // subscription SKU.
            boolean googleBackendProvided = config.googleStoreBaseUrl != null && config.googleSubscriptionSkus.size() > 0;
            boolean amazonSubscriptionsConfigured = !config.activeAmazonSubscriptions.isEmpty();
            // Exact, case-sensitive comparison of the device manufacturer string with "Amazon".
            boolean isOnAmazonDevice = Build.MANUFACTURER.equals("Amazon");

            // Example: a googleplay backend and amazon subscriptions are both configured. On a
            // device from another manufacturer googleplay is chosen; on an Amazon device the
            // amazon store is chosen.
            if (googleBackendProvided) {
                if (!amazonSubscriptionsConfigured) {
                    useGoogleStore = true;
                    reason = "selected from subscription config";
                } else if (!isOnAmazonDevice) {
                    useGoogleStore = true;
                    reason = "selected from subscription default";
                } else {
                    reason = "selected from subscription config on an Amazon device";
                    useAmazonStore = true;
                }
            } else if (amazonSubscriptionsConfigured) {
                reason = "selected from subscription config";
                useAmazonStore = true;
            } else if (!config.hasGoogleConfig) {
                reason = "selected from config";
                useAmazonStore = config.hasAmazonConfig;
            } else if (config.hasAmazonConfig && isOnAmazonDevice) {
                reason = "selected from config on an Amazon device";
                useAmazonStore = true;
            } else {
                reason = "selected from config";
                useGoogleStore = true;
            }
        }

        // Google Play takes precedence when selected, otherwise Amazon
        if (useGoogleStore) {
            App.getLog().d("Google Play Store - " + reason);
            // addGoogleStoreAuth does nothing when the base URL is null, so a forced or
            // installer-based googleplay choice without a URL ends with no store configured.
            addGoogleStoreAuth(config.googleStoreBaseUrl, config.googleSubscriptionSkus, config.activeGoogleSubscriptionSkus);
        } else if (useAmazonStore) {
            App.getLog().d("Amazon Store - " + reason);
            addAmazonStoreAuth(config.activeAmazonSubscriptions, config.amazonChildSubscriptionSkus, config.activeAmazonChildSubscriptionSkus);
        } else {
            App.getLog().d("No stores selected");
        }
    }

    /**
     * Unlike the googleplay path there is no URL precondition; the subscription flag is seeded so
     * the first broadcast compares against the state found at startup.
     */
    private void addAmazonStoreAuth(HashMap<String, List<String>> amazonSubscriptions, List<String> amazonSubscriptionIds, List<String> activeAmazonSubscriptionIds) {
        enabled = true;
        amazonAuthorisation = new AmazonAuthorisation(amazonSubscriptions);
        this.amazonSubscriptionIds = amazonSubscriptionIds;
        this.activeAmazonSubscriptionIds = activeAmazonSubscriptionIds;
        knownAmazonSubscriptionState = amazonAuthorisation.hasPurchasedSubscription();
        amazonAuthorisation.setDefaultParams(getDefaultParams());
    }

    /**
     * Only the subscription flag is seeded here; the allowed-issues snapshot stays null until the
     * first broadcast.
     */
    private void addGoogleStoreAuth(URL baseUrl, List<String> googleSubscriptionIds, List<String> activeGoogleSubscriptionIds) {
        if (baseUrl != null) {
            enabled = true;
            googlePlayAuthorisation = new GooglePlayAuthorisation(baseUrl, googleSubscriptionIds);
            this.activeGoogleSubscriptionIds = activeGoogleSubscriptionIds;
            knownGoogleSubscriptionState = googlePlayAuthorisation.hasPurchasedSubscription();
            googlePlayAuthorisation.setDefaultParams(getDefaultParams());
        }
    }

    /**
     * Asks both sign-in objects to refresh their subscription state; whether a refresh actually
     * happens is left to each object.
     */
    public void verifySubscriptions() {
        pugpigAuthorisation.updateSubscriptionStateIfPossible();
        pugpigVoucherAuthorisation.updateSubscriptionStateIfPossible();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Reflects only the main sign-in object; the voucher object is not taken into account.
     */
    public boolean isThirdPartyAuthEnabled() {
        return pugpigAuthorisation.isEnabled();
    }

    /**
     * Eligible only when sign-in is enabled and the user is not already logged in; every
     * getLoginIntent call is gated on this.
     */
    public boolean isEligibleForThirdPartySignIn() {
        return isThirdPartyAuthEnabled() && !isAuthorisedByThirdParty();
    }

    public boolean isStoreEnabled() {
        return isGoogleStoreAvailable() || isAmazonStoreAvailable();
    }

    public boolean isAuthorisedByThirdParty() {
        return pugpigAuthorisation.hasLoggedIn();
    }

    public boolean isThirdPartySubscriptionActive() {
        return pugpigAuthorisation.hasPurchasedSubscription();
    }

    public boolean isAuthorisedByVoucher() {
        return pugpigVoucherAuthorisation.hasLoggedIn();
    }

    /**
     * The availability checks come first and short-circuit, so a null store field is never
     * dereferenced here.
     */
    public boolean isAuthorisedByStore() {
        return (isAmazonStoreAvailable() && amazonAuthorisation.hasPurchasedSubscription()) || isAuthorisedByGoogleStore();
    }

    public boolean isAuthorisedByGoogleStore() {
        return (isGoogleStoreAvailable() && googlePlayAuthorisation.hasPurchasedSubscription());
    }

    /**
     * Voucher state is left out here, while hasAccess does include an active voucher subscription.
     */
    public boolean isAuthorised() {
        return isAuthorisedByStore() || isAuthorisedByThirdParty();
    }

    /**
     * The sign-in and voucher objects are checked against the feed id itself; the store objects
     * are checked against the catalog's store product id for the active store. Example: feed "f1"
     * with a googleplay id "sku1" is checked as "sku1", and without such an entry as "f1".
     */
    public boolean isAuthorisedForFeed(String feedId) {
        if (pugpigAuthorisation.hasPurchasedProductIdentifier(feedId) || pugpigVoucherAuthorisation.hasPurchasedProductIdentifier(feedId)) {
            return true;
        }

        // Performs a synchronous catalog lookup by feed id on each call.
        String storeProdId = storeProductId(feedId);
        String productId = !TextUtils.isEmpty(storeProdId) ? storeProdId : feedId;
        if (isGoogleStoreAvailable() && googlePlayAuthorisation.hasPurchasedProductIdentifier(productId)) {
            return true;
        }

        return isAmazonStoreAvailable() && amazonAuthorisation.hasPurchasedProductIdentifier(productId);
    }

    public boolean hasPPAuthLoginProvider() {
        return pugpigAuthorisation.loginProvider != null;
    }

    /**
     * Requires the main sign-in object's login provider to be non-null and a WebLoginProvider;
     * instanceof alone already rules out null.
     */
    public boolean supportsAutoReceiptPostback() {
        return hasPPAuthLoginProvider() && pugpigAuthorisation.loginProvider instanceof WebLoginProvider;
    }

    public boolean hasAccess() {
        return (pugpigAuthorisation.hasPurchasedSubscription() || pugpigVoucherAuthorisation.hasPurchasedSubscription() || isAuthorisedByStore());
    }

    /**
     * True only when the config's requiredAuth equals the main sign-in object's name and that
     * object has no login yet.
     */
    public boolean requiresLogin() {
        String requiredAuth = App.getConfig().requiredAuth;
        return (!TextUtils.isEmpty(requiredAuth) && requiredAuth.equals(pugpigAuthorisation.name) && !pugpigAuthorisation.hasLoggedIn());
    }

    public String activeThirdPartyToken() {
        return pugpigAuthorisation.activeToken();
    }

    public PugpigAuthorisation getPugpigAuthorisation() {
        return pugpigAuthorisation;
    }

    /**
     * Only googleplay supplies receipts; with the amazon store or no store this returns null.
     */
    public String activeStoreReceipt() {
        return isGoogleStoreAvailable() ? googlePlayAuthorisation.receipts() : null;
    }

    public Uri getReceiptsExportUri() {
        return isGoogleStoreAvailable()
                ? googlePlayAuthorisation.getReceiptsExportUri()
                : null;
    }

    /**
     * Two passes with putIfAbsent, so earlier values win. The first pass takes only authorisations
     * that have a subscription, in the order sign-in, voucher, googleplay, amazon; the second pass
     * fills any remaining keys from all of them. Example: the sign-in object without a
     * subscription and googleplay with one both define key k, so googleplay's value is kept.
     */
    public Map<String,String> userInfo() {
        Map<String,String> info = new HashMap<String, String>();
        List<Authorisation> authorisations = new ArrayList<>();
        if(pugpigAuthorisation.isEnabled())
            authorisations.add(pugpigAuthorisation);
        if(pugpigVoucherAuthorisation.isEnabled())
            authorisations.add(pugpigVoucherAuthorisation);
        if(isGoogleStoreAvailable())
            authorisations.add(googlePlayAuthorisation);
        if(isAmazonStoreAvailable())
            authorisations.add(amazonAuthorisation);

        for (Authorisation key : authorisations) {
            if (key.hasPurchasedSubscription())
                dictionaryToMap(key.userInfo()).forEach(info::putIfAbsent);
        }
        for (Authorisation key : authorisations) {
            dictionaryToMap(key.userInfo()).forEach(info::putIfAbsent);
        }
        collectionAccessToken = info.get(CustomAttributeScheme +"collection_access_token");

        return info;
    }

    /**
     * Each Dictionary value is cast to ArrayList<String> and only its first element is kept; an
     * empty list becomes "" and a null value leaves the key out.
     */
    private static Map<String,String> dictionaryToMap(Dictionary dictionary) {
        Map<String,String> map = new HashMap<>();
        if(dictionary != null) {
            for(String key : dictionary.allKeys()) {
                ArrayList<String> oa = (ArrayList<String>) dictionary.objectForKey(key);
                if(oa != null)
                    map.put(key, !oa.isEmpty() ? oa.get(0) : "");
            }
        }

        return map;
    }

    /**
     * Returns null when the stored config is not a BoltConfig.PugpigAuthConfig, and the same
     * applies to the voucher variant below.
     */
    public BoltConfig.PugpigAuthConfig getPugpigAuthConfig() {
        return pugpigAuthorisation.getAuthConfig() instanceof BoltConfig.PugpigAuthConfig ? (BoltConfig.PugpigAuthConfig) pugpigAuthorisation.getAuthConfig() : null;
    }
    public BoltConfig.PugpigAuthConfig getPugpigVoucherAuthConfig() {
        return pugpigVoucherAuthorisation.getAuthConfig() instanceof BoltConfig.PugpigAuthConfig ? (BoltConfig.PugpigAuthConfig) pugpigVoucherAuthorisation.getAuthConfig() : null;
    }

    /**
     * Checked in order: a subscribed signed-in user, then a googleplay subscription, then an
     * amazon subscription, then a signed-in user without a subscription. The first match wins.
     */
    public VagueAuthState subscriberStatus() {
        if (isAuthorisedByThirdParty() && pugpigAuthorisation.hasPurchasedSubscription()) {
            return VagueAuthState.ExistingSubscriber;
        } else if (isGoogleStoreAvailable() && googlePlayAuthorisation.hasPurchasedSubscription()) {
            return VagueAuthState.GooglePlaySubscriber;
        } else if (isAmazonStoreAvailable() && amazonAuthorisation.hasPurchasedSubscription()) {
            return VagueAuthState.AmazonSubscriber;
        } else if (isAuthorisedByThirdParty() && !pugpigAuthorisation.hasPurchasedSubscription()) {
            return VagueAuthState.InactiveSubscriber;
        } else {
            return VagueAuthState.None;
        }
    }

    public enum VagueAuthState {
        ExistingSubscriber,
        GooglePlaySubscriber,
        AmazonSubscriber,
        InactiveSubscriber,
        None
    }

    /**
     * Returns a localisable string key built from the prefix plus its format arguments. A product
     * the user owned before always gets the plain "from every" offer. Otherwise the order is: free
     * trial, then an introductory period with a positive total length, then an introductory price
     * alone, then the plain offer.
     */
    private Pair<String, String[]> googleOfferFromSku(SkuDetails sku, String subscribeKeyPrefix) {
        String priceText = sku.getPrice();
        Period regularFreq = TimeUtils.periodFromString(sku.getSubscriptionPeriod());
        // A SKU period that cannot be parsed becomes Period.ZERO, so the cycle formatter always
        // receives a value.
        String regularFreqText = StringUtils.cycleStringFromTemporalAmount(regularFreq != null ? regularFreq : Period.ZERO);
        if (googlePlayAuthorisation.isPreviouslyOwned(sku.getSku())) {
            String generic = String.format("%s_subscribe_from_every", subscribeKeyPrefix);
            return new Pair<>(generic, new String[]{ priceText, regularFreqText });
        } else {
            String introPriceText = sku.getIntroductoryPrice();
            Period freeTrial = TimeUtils.periodFromString(sku.getFreeTrialPeriod());
            Period introPeriod = TimeUtils.periodFromString(sku.getIntroductoryPricePeriod());
            if (introPeriod == null) {
                introPeriod = Period.ZERO;
            }
            // Example: an introductory period of P1M with 3 cycles gives P3M, which leads to the
            // pay-as-you-go key with arguments (intro price, monthly cycle text, three-month
            // duration, regular price). Zero cycles give a zero total.
            Period introTotal = introPeriod.multipliedBy(sku.getIntroductoryPriceCycles());

            if (TimeUtils.isPositive(freeTrial)) {
                String freeTrialDuration = StringUtils.durationStringFromTemporalAmount(freeTrial);
                String key = String.format("%s_subscribe_price_introductory_free_trial", subscribeKeyPrefix);
                return new Pair<>(key, new String[]{ freeTrialDuration, priceText, regularFreqText });
            } else if (TimeUtils.isPositive(introTotal)) {
                String introPrice = introPriceText;
                String introFreq = StringUtils.cycleStringFromTemporalAmount(introPeriod);
                String introDuration = StringUtils.durationStringFromTemporalAmount(introTotal);
                String key = String.format("%s_subscribe_price_introductory_pay_as_you_go", subscribeKeyPrefix);
                return new Pair<>(key, new String[]{ introPrice, introFreq, introDuration, priceText });
            } else if (!TextUtils.isEmpty(introPriceText)) {
                String initialPrice = introPriceText;
                String initialPeriod = StringUtils.durationStringFromTemporalAmount(introPeriod);
                String key = String.format("%s_subscribe_price_introductory_pay_up_front", subscribeKeyPrefix);
                return new Pair<>(key, new String[]{ initialPrice, initialPeriod, priceText, regularFreqText });
            } else {
                String generic = String.format("%s_subscribe_from_every", subscribeKeyPrefix);
                return new Pair<>(generic, new String[]{ priceText, regularFreqText });
            }
        }
    }

    /**
     * Returns false without doing anything when googleplay is unavailable; otherwise returns the
     * result of the deep-link handler.
     */
    public boolean launchGooglePlayStoreSubscriptions() {
        if (isGoogleStoreAvailable()) {
            String subscriptionsUrl = "https://play.google.com/store/account/subscriptions";
            return App.handleDeepLink(context, Uri.parse(subscriptionsUrl), false);
        }
        return false;
    }

    public boolean hasActiveStoreSubscriptions() {
        return numberActiveStoreSubscriptions() > 0;
    }

    /**
     * When both stores could answer, googleplay takes precedence, matching every other store query
     * in this class.
     */
    public int numberActiveStoreSubscriptions() {
        if (isGoogleStoreAvailable()) {
            return activeGoogleSubscriptionIds.size();
        } else if (isAmazonStoreAvailable()) {
            return activeAmazonSubscriptionIds.size();
        } else {
            return 0;
        }
    }

    /**
     * The index must be inside the active list of the chosen store, because List.get throws for an
     * out-of-range index.
     */
    public String storeSubscriptionId(int index) {
        if (isGoogleStoreAvailable()) {
            return activeGoogleSubscriptionIds.get(index);
        } else if (isAmazonStoreAvailable()) {
            return activeAmazonSubscriptionIds.get(index);
        } else {
            return null;
        }
    }

    /**
     * Never returns null: an unknown product or no available store gives "".
     */
    public String storeSubscriptionTitle(String productId) {
        String title;
        if (isGoogleStoreAvailable()) {
            title = googlePlayAuthorisation.title(productId);
        } else if (isAmazonStoreAvailable()) {
            title = amazonAuthorisation.title(productId);
        } else {
            title = null;
        }
        return title != null ? title : "";
    }

    /**
     * Returns null when the catalog has no feed with this id; otherwise returns the feed's
     * identifier for the currently active store name.
     */
    public String storeProductId(String feedId) {
        String storeId = activeStoreName();
        FeedReference ref = App.getCatalogFeed().getFeedByFeedIdSynchronously(feedId);
        return ref != null ? ref.storeIdentifiers.get(storeId) : null;
    }

    /**
     * Returns "" when no store is available; the store's own price lookup can still return null.
     */
    public String storePrice(String productId) {
        if (isGoogleStoreAvailable()) {
            return googlePlayAuthorisation.price(productId);
        } else if (isAmazonStoreAvailable()) {
            return amazonAuthorisation.price(productId);
        } else {
            return "";
        }
    }

    /**
     * Keys look like "prefix/productId". Only the first slash splits, so "monthly/sku1" gives
     * prefix "monthly" and product "sku1". The named offer string is filled with the offer
     * arguments; without offer info the "monthly_subscribe" string is returned. A key with no
     * slash gives null.
     */
    public ICallableWith<String, String> productPricingSubstitutions() {
        return new ICallableWith<String, String>() {
            @Override
            public String call(String key) {
                int u = key.indexOf("/");
                if (u == -1) {
                    return null;
                }
                String subscribeKeyPrefix = key.substring(0, u);
                String productId = key.substring(u + 1);

                Pair<String, String[]> info = localizableStringNameFor(productId, subscribeKeyPrefix);
                if (info != null) {
                    return String.format(StringUtils.getNamedLocalisableString(info.first), info.second);
                } else {
                    return StringUtils.getNamedLocalisableString(String.format("%s_subscribe", subscribeKeyPrefix));
                }
            }
        };
    }
    /**
     * Returns null when googleplay has no SkuDetails for the product, or when the amazon store has
     * no price, and that sends the caller to its fallback string.
     */
    private Pair<String, String[]> localizableStringNameFor(String productId, String subscribeKeyPrefix) {
        if (isGoogleStoreAvailable()) {
            SkuDetails sku = googlePlayAuthorisation.availableSubscriptions.get(productId);
            return sku != null ? googleOfferFromSku(sku, subscribeKeyPrefix) : null;
        } else if (isAmazonStoreAvailable()) {
            // The amazon offer always uses the "_subscribe_from" key with the price as its only
            // argument.
            String priceText = amazonAuthorisation.price(productId);
            return priceText != null ? new Pair<>(String.format("%s_subscribe_from", subscribeKeyPrefix), new String[]{ priceText }) : null;
        } else {
            return null;
        }
    }

    /**
     * The catalog ids arrive through getProductIdsForStore, so the store query runs later, once
     * the catalog state is delivered.
     */
    public void storeRefreshProducts() {
        if (isGoogleStoreAvailable()) {
            getProductIdsForStore("googleplay", set -> googlePlayAuthorisation.queryProducts(set));
        } else if (isAmazonStoreAvailable()) {
            getProductIdsForStore("amazon", set -> amazonAuthorisation.updateProducts(set));
        }
    }

    /**
     * Observes the catalog state only until the first value arrives, then removes itself, so
     * onCompletion runs once per call. observeForever has to be called on the main thread, which
     * is why registration is posted there when called from another thread.
     */
    public static void getProductIdsForStore(String store, RunnableWith<Set<String>> onCompletion) {
        LiveData<FeedResult> result = App.getCatalogFeed().getState();
        Observer<FeedResult> observer = new Observer<FeedResult>() {
            @Override
            public void onChanged(FeedResult feedResult) {
                // A successful result collects the non-empty ids stored under this store key, with
                // duplicates merged; a failed result gives an empty set.
                Set<String> productIds = feedResult.fold(refs -> {
                    Set<String> ids = new HashSet<String>();
                    for(FeedReference ref : refs) {
                        String pid = ref.storeIdentifiers.get(store);
                        if (!TextUtils.isEmpty(pid)) {
                            ids.add(pid);
                        }
                    }
                    return ids;
                }, f -> new HashSet<>());
                onCompletion.run(productIds);
                result.removeObserver(this);
            }
        };

        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> result.observeForever(observer));
        } else {
            result.observeForever(observer);
        }
    }

    /**
     * Does nothing when the feed has no non-empty product id for the active store, or when no
     * store is available.
     */
    public void storePurchase(Activity activity, FeedReference feedReference) {
        if (isGoogleStoreAvailable()) {
            String productId = feedReference.storeIdentifiers.get("googleplay");
            if (!TextUtils.isEmpty(productId))
                googlePlayAuthorisation.buy(activity, productId);
        } else if (isAmazonStoreAvailable()) {
            String productId = feedReference.storeIdentifiers.get("amazon");
            if (!TextUtils.isEmpty(productId))
                amazonAuthorisation.buy(productId);
        }
    }

    /**
     * which is an index into the active subscription list of the chosen store; the choice is sent
     * to analytics after the subscribe flow is started.
     */
    public void storeSubscribe(Activity activity, int which) {
        if (isGoogleStoreAvailable()) {
            String productId = activeGoogleSubscriptionIds.get(which);
            googlePlayAuthorisation.subscribe(activity, productId);
            App.getAnalytics().trackSubscriptionChosen(productId);
        } else if (isAmazonStoreAvailable()) {
            String productId = activeAmazonSubscriptionIds.get(which);
            amazonAuthorisation.subscribe(productId);
            App.getAnalytics().trackSubscriptionChosen(productId);
        }
    }

    public String subscriptionMessage() {
        return pugpigAuthorisation.subscriptionMessage();
    }
    public String voucherMessage() {
        return pugpigVoucherAuthorisation.subscriptionMessage();
    }

    /**
     * The amazon store always returns a fixed localised "active" string, and no store gives "".
     */
    public String storeMessage() {
        if (isGoogleStoreAvailable()) {
            return googlePlayAuthorisation.subscriptionMessage();
        } else if (isAmazonStoreAvailable()) {
            return StringUtils.getLocalisableString(R.string.settings_subscribe_active);
        } else {
            return "";
        }
    }

    /**
     * Registering an existing key throws; call removeOnAuthChanged first to replace a listener.
     */
    public void addOnAuthChanged(int key, IRunnableWith<String> aRunnable) throws IllegalArgumentException {
        if (onAuthChanged.containsKey(key)) {
            throw new IllegalArgumentException("repeated auth monitoring for key " + key);
        }
        onAuthChanged.put(key, aRunnable);
    }

    public void removeOnAuthChanged(int key) {
        onAuthChanged.remove(key);
    }

    public void launchLoginActivity(Context context) {
        launchLoginActivity(context, AuthSessionType.signIn);
    }

    /**
     * Nothing is launched when getLoginIntent returns null, which happens when sign-in is disabled
     * or the user is already logged in.
     */
    public void launchLoginActivity(Context context, AuthSessionType sessionType) {
        Intent intent = getLoginIntent(context, sessionType);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    public Intent getLoginIntent(Context context) {
        return getLoginIntent(context, AuthSessionType.signIn);
    }

    public Intent getLoginIntent(Context context, AuthSessionType sessionType) {
        return getLoginIntent(context, sessionType, this);
    }

    /**
     * Gated on isEligibleForThirdPartySignIn, so an already signed-in user never gets a login
     * intent.
     */
    private Intent getLoginIntent(Context context, AuthSessionType sessionType, PugpigAuthorisationLoginCompletionHandler handler) {
        return isEligibleForThirdPartySignIn() ? pugpigAuthorisation.loginIntent(context, sessionType, handler) : null;
    }

    public Intent getVoucherCodeIntent(Context context) {
        return getVoucherCodeIntent(context, null);
    }

    /**
     * The voucher intent is not gated on eligibility and gets no completion handler; the initial
     * code goes under a literal extra key and may be null.
     */
    public Intent getVoucherCodeIntent(Context context, String initialCode) {
        Intent intent = pugpigVoucherAuthorisation.loginIntent(context, AuthSessionType.signIn, null);
        if (intent != null) {
            intent.putExtra("RedeemVoucherActivity.PARAM_CODE", initialCode);
        }
        return intent;
    }

    /**
     * Copies every entry of the map into a Dictionary; the outcome arrives later through
     * run(AuthError).
     */
    public void login(HashMap<String, String> subscriberData) {
        Dictionary subscriberProps = new Dictionary();
        for(String key : subscriberData.keySet()) {
            subscriberProps.setObject(subscriberData.get(key), key);
        }

        pugpigAuthorisation.loginWithSubscriberData(subscriberProps, this);
    }

    /**
     * onCompletion gets true exactly when the error is null, and only after that does run handle
     * messages, listeners and analytics.
     */
    public void submitVoucherCodeRequest(HashMap<String, String> subscriberData, RunnableWith<Boolean> onCompletion) {
        Dictionary subscriberProps = new Dictionary();
        for(String key : subscriberData.keySet()) {
            subscriberProps.setObject(subscriberData.get(key), key);
        }

        pugpigVoucherAuthorisation.loginWithSubscriberData(subscriberProps, authError -> {
            onCompletion.run(authError == null);
            Auth.this.run(authError);
        });
    }

    /**
     * Listeners get an empty string rather than null; because run is not used here, no toast is
     * shown.
     */
    public void logout() {
        App.getAnalytics().trackLogout();
        pugpigAuthorisation.logout();
        callbackAuthChanges("");
    }

    /**
     * Needs a receipt JSON array with at least one element. A signed-out user gets a
     * register-session login intent that links once the login succeeds; a signed-in user is linked
     * right away and the method returns null.
     */
    public Intent linkSubscription(Context context) {
        String receipt = activeStoreReceipt();
        int len = JSONUtils.parseArray(receipt).length();
        if (len == 0) {
            App.getLog().w("Link subscription failed: no receipt");
            return null;
        }

        // Success or failure of linking is shown as an alert on the context that was passed in.
        IRunnableWith<Exception> resultCallback = error -> {
            if (error != null) {
                AlertUtils.presentAuthErrorAlert(context, error.getLocalizedMessage());
            } else {
                AlertUtils.presentSuccessAlert(context, R.string.link_subscription_success);
            }
        };

        if (!isAuthorisedByThirdParty()) {
            // The link is attempted only if the login completed without error and left the user
            // signed in; run(error) then still handles listeners and analytics.
            return getLoginIntent(context, AuthSessionType.register, error -> {
                if (error == null && isAuthorisedByThirdParty()) {
                    pugpigAuthorisation.linkTokenAndReceiptWithServer(receipt, resultCallback);
                }
                run(error);
            });
        } else {
            pugpigAuthorisation.linkTokenAndReceiptWithServer(receipt, resultCallback);
            return null;
        }
    }

    private boolean hasRegisterReceiptEndpoint() {
        return !TextUtils.isEmpty(pugpigAuthorisation.registerReceiptEndpoint);
    }
    /**
     * All four checks have to pass: a registration endpoint, a web login provider, a googleplay
     * subscription, and the server's eligibility flag for signed-in users.
     */
    public boolean canLinkSubscription() {
        return hasRegisterReceiptEndpoint()
                && supportsAutoReceiptPostback()
                && isAuthorisedByGoogleStore()
                && isEligibleForLinkingReceipt();
    }

    /**
     * Returns null with a warning when there is no context or linking is not possible; otherwise
     * the result of linkSubscription, which may also be null.
     */
    public Intent getLinkSubscriptionIntent(Context context) {
        if (context == null || !canLinkSubscription()) {
            App.getLog().w("Link subscription failed: unlinkable or no context");
            return null;
        }
        return linkSubscription(context);
    }

    /**
     * Listeners run in HashMap order, which is unspecified. The icon rebuild afterwards calls
     * userInfo again and runs the icon listeners.
     */
    private void callbackAuthChanges(String aMessage) {
        for (IRunnableWith<String> aRunnable : onAuthChanged.values()) {
            aRunnable.run(aMessage);
        }

        updateAvailableIcons();
    }

    /**
     * Error code mapping: NetworkFailure and NoInternetConnection are network messages, and Unknown
     * is unknown, with detail when an original error exists. After that come the custom message,
     * then fallbacks for SignIn and SubscriptionExpired.
     */
    @Override
    public void run(AuthError authError) {
        String message = null;
        if (authError != null) {
            if (authError.code() == AuthError.NetworkFailure) {
                message = StringUtils.getLocalisableString(R.string.pugpig_autherror_networkfailure);
            } else if (authError.code() == AuthError.NoInternetConnection) {
                message = StringUtils.getLocalisableString(R.string.pugpig_error_no_internet_connection);
            } else if (authError.code() == AuthError.Unknown) {
                if (authError.originalError() != null) {
                    message = authError.originalError().getLocalizedMessage();
                }
                // The message stays null when there is no original error or its localised message
                // is null, and in that case the non-detailed unknown text is used.
                if (message != null) {
                    message = StringUtils.getLocalisableString(R.string.pugpig_autherror_unknown_detailed, message);
                } else {
                    message = StringUtils.getLocalisableString(R.string.pugpig_autherror_unknown);
                }
            }
        }

        // The custom message is used whenever the code mapping above produced nothing or an empty
        // string, including for codes that were not mapped.
        if (authError != null && TextUtils.isEmpty(message)) {
            message = authError.customMessage();
        }
        if (authError != null && TextUtils.isEmpty(message)) {
            if (authError.code() == AuthError.SignIn) {
                message = StringUtils.getLocalisableString(R.string.pugpig_autherror_signin);
            } else if (authError.code() == AuthError.SubscriptionExpired) {
                message = StringUtils.getLocalisableString(R.string.pugpig_autherror_subscriptionexpired);
            }
        }

        // When listeners exist they get the message, which may be null; only when none exist does
        // a non-empty message become a toast.
        if (onAuthChanged.size() > 0) {
            callbackAuthChanges(message);
        } else if (!TextUtils.isEmpty(message)) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }

        // Analytics reflects the main sign-in object's state after the attempt, not whether an
        // error was passed in.
        if(pugpigAuthorisation.hasLoggedIn())
            App.getAnalytics().trackLogin();
        else {
            // A null error without a login is recorded as a failure with code Unknown, unless the
            // original error marks a cancelled web login.
            if(authError == null)
                authError = new AuthError(AuthError.Unknown);
            // A cancelled web login counts as dismissed; every other failure is reported together
            // with its error.
            if(authError.originalError() instanceof WebLoginProvider.CancelledException)
                App.getAnalytics().trackLoginDismissed();
            else
                App.getAnalytics().trackLoginFailed(authError);
        }
    }

    /**
     * Requires both a configured object and the store reporting itself available.
     */
    public boolean isGoogleStoreAvailable() {
        return googlePlayAuthorisation != null && googlePlayAuthorisation.isStoreAvailable();
    }

    private boolean isAmazonStoreAvailable() {
        return amazonAuthorisation != null && amazonAuthorisation.isStoreAvailable();
    }

    /**
     * The returned ids match the keys of storeIdentifiers and the "provider" values used in
     * broadcasts.
     */
    public String activeStoreName() {
        if (isGoogleStoreAvailable()) {
            return "googleplay";
        } else if (isAmazonStoreAvailable()) {
            return "amazon";
        } else {
            return null;
        }
    }

    /**
     * Any exception from the package lookup gives false, and a null installer name never equals
     * the package name.
     */
    private boolean isInstallingStore(String packageName) {
        try {
            String installingPackageName = App.getContext().getPackageManager().getInstallerPackageName(App.getContext().getPackageName());
            return packageName.equals(installingPackageName);
        } catch(Exception ignore) {}

        return false;
    }

    /**
     * Requires a store and at least one active subscription id, plus one of: an available upgrade,
     * the server allowing a store purchase, or no sign-in or store authorisation at all.
     */
    public boolean isEligibleForStoreSubscriptionPurchase() {
        return isStoreEnabled() &&
                hasActiveStoreSubscriptions() &&
                (isSubscriptionUpgradeAvailable() || isStoreSubscriptionPurchaseAvailable() || (!isAuthorisedByThirdParty() && !isAuthorisedByStore()));
    }

    /**
     * Signed-out users are always eligible. Signed-in users need the server attribute to be "1"
     * or, ignoring case, "true".
     */
    public Boolean isEligibleForLinkingReceipt() {
        if (isAuthorisedByThirdParty()) {
            String eligible = userInfo().get("http://schema.pugpig.com/link_receipt_eligible");
            return eligible != null && ("1".equals(eligible) || Boolean.parseBoolean(eligible));
        } else {
            return true;
        }
    }

    public String getPaywallUpgradeMessage() {
        return userInfo().get("http://schema.pugpig.com/paywall_upgrade_message");
    }

    /**
     * The same "1" or "true" rule as the linking check, and it is also refused when a store
     * subscription already authorises the user.
     */
    private boolean isStoreSubscriptionPurchaseAvailable() {
        String x = userInfo().get("http://schema.pugpig.com/store_subs_purchase_eligible");
        return x != null && !isAuthorisedByStore() && (("1".equals(x)) || Boolean.parseBoolean(x));
    }

    /**
     * Only googleplay supports upgrades; a missing attribute makes parseBoolean return false.
     */
    public boolean isSubscriptionUpgradeAvailable() {
        if (isGoogleStoreAvailable()) {
            String subscriptionUpgradeAvailable = userInfo().get("http://schema.pugpig.com/googleplay_subscription_upgrade_available");
            return Boolean.parseBoolean(subscriptionUpgradeAvailable);
        } else {
            return false;
        }
    }

    /**
     * Read only for an available googleplay store that currently authorises the user; otherwise
     * null.
     */
    private String getStoreSubscriptionLevel() {
        if (isGoogleStoreAvailable() && isAuthorisedByStore()) {
            return userInfo().get("http://schema.pugpig.com/googleplay_subscribed_level");
        } else {
            return null;
        }
    }

    public BoltConfig.SubscriptionLevelGroup getSubscriptionLevelGroup() {
        if (isGoogleStoreAvailable()) {
            return App.getConfig().googleSubscriptionLevelGroup;
        } else if (isAmazonStoreAvailable()) {
            return App.getConfig().amazonSubscriptionLevelGroup;
        } else {
            return null;
        }
    }

    /**
     * Returns null when there is no level group for the store or no subscribed level id; otherwise
     * the first level whose name equals that id, or null.
     */
    public BoltConfig.SubscriptionLevel getCurrentlySubscribedLevel() {
        BoltConfig.SubscriptionLevelGroup levelGroup = getSubscriptionLevelGroup();
        if (levelGroup == null) {
            return null;
        }

        String levelId = getStoreSubscriptionLevel();
        if (levelId == null) {
            return null;
        }

        return levelGroup.subscriptionLevels.stream()
                .filter(level -> levelId.equals(level.name))
                .findFirst()
                .orElse(null);
    }

    /**
     * Only whitespace around commas is trimmed: "gold , silver" gives ["gold","silver"], but "
     * gold" keeps its leading space. The list from Arrays.asList has a fixed size.
     */
    public List<String> getActiveTagsForIcons() {
        List<String> tags = new ArrayList<>();
        String tagsString = userInfo().get("http://schema.pugpig.com/custom_tags/icons");
        if(!TextUtils.isEmpty(tagsString)) {
            tags = Arrays.asList(tagsString.split("\\s*,\\s*"));
        }

        return tags;
    }

    /**
     * An icon with no tags is always available; a tagged icon is available when any of its tags is
     * among the active tags. The icon listeners run after each rebuild.
     */
    private void updateAvailableIcons() {
        availableIcons.clear();
        ArrayList<String> names = AppUtils.getAllIconNames();

        for(String name : names) {
            List<String> tags = AppUtils.getTagsForIcon(name);

            if (!tags.isEmpty()) {
                // Fetched again for each tagged icon, and each fetch rebuilds the userInfo map.
                List<String> activeTags = getActiveTagsForIcons();
                for (String tag : tags) {
                    if (activeTags.contains(tag)) {
                        availableIcons.add(name);
                        break;
                    }
                }
            } else {
                availableIcons.add(name);
            }
        }

        for(Runnable listener : onAvailableIconsChanged.values()) {
            listener.run();
        }
    }

    /**
     * Returns the shared static list itself, so callers see it cleared and refilled on every
     * rebuild.
     */
    public ArrayList<String> getAvailableIcons() {
        return availableIcons;
    }

    /**
     * Unlike addOnAuthChanged, an existing key is replaced silently.
     */
    public void addOnCustomIconsChanged(int key, Runnable aRunnable) {
        onAvailableIconsChanged.put(key, aRunnable);
    }

    public void removeOnCustomIconsChanged(int key) {
        onAvailableIconsChanged.remove(key);
    }

    /**
     * Returns true only when the URI is a redirect of the main sign-in object and the handling
     * activity has been started with it.
     */
    public boolean consumedWebAuthRedirectUrl(Context context, Uri uri) {
        if (uri != null && pugpigAuthorisation.isRedirectUrl(uri)) {
            Intent i = WebLoginProviderManagementActivity.createResponseHandlingIntent(context, uri);
            context.startActivity(i);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only googleplay is asked to update its status; with the amazon store or no store this does
     * nothing.
     */
    public void updateStoreStatus() {
        if (isGoogleStoreAvailable()) {
            googlePlayAuthorisation.updateStoreStatus();
        }
    }
}
