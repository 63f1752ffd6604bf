/*
 * Connects a store billing client, caches product details, current purchases and purchase history,
 * and sends all of them as one receipt to a server. The server decides subscription state and
 * hands out per-edition credentials. Construction builds the two server endpoints and connects,
 * then runs refreshData: sku caches, current purchases, then purchase history followed by
 * subscription verification. Credential requests wait in pendingCredentialsRequests and are
 * handled one at a time by processPendingCredentialRequests. An owned product is sent to
 * validateAccess; any other starts a store purchase whose outcome arrives in onPurchasesUpdated,
 * which then moves the queue on. State changes are broadcast as "KGAuthChangeNotification" with a
 * dictionary from buildNotificationDictionary, and some methods, connectToGooglePlay among them,
 * are reached by name through NotificationCenter or Dispatch, so those names must not change.
 */
package com.altero.pugpig.net.auth.google;

import android.net.Uri;
import android.util.Base64;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.g_2;
import com.android.billingclient.api.i_2;
import com.android.billingclient.api.j_2;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.AuthHelper;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.auth.StoreSubscriptionAuthorization;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the two authorisation interfaces, i_2 brings in the onPurchasesUpdated override below;
 * connectToGooglePlay passes this instance to the client builder through params.c(this).
 */
public class GoogleAuthorisation implements Authorisation, StoreSubscriptionAuthorization, i_2
{
    /**
     * Holds the one purchase in flight. initiatePurchase refuses to start another while this is
     * non-null. It is cleared in onPurchasesUpdated, or in completePendingPurchase for
     * subscriptions.
     */
    CredentialsRequest pendingPurchaseRequest;
    String verifyEndpoint;
    String editionCredentialsEndpoint;
    /**
     * Lowercased prefix that single-issue product ids must start with. Null means single-issue
     * purchases are off: requestCredentialsForProductIdentifier then fails with -5 after
     * verification, and canPurchaseProductIdentifier rejects non-subscription ids.
     */
    String skuPrefix;
    /**
     * Filled from the verify_subscription response: active flag, message, user info and the list
     * of issue ids the server grants.
     */
    private Subscription subscription = new Subscription("GooglePlay");
    /**
     * Set to true once any verify response with a body arrives, even one that fails to parse.
     * Until then the queue keeps polling and requestCredentialsForProductIdentifier skips its
     * refusal checks.
     */
    boolean hasVerifiedSubscription = false;
    /**
     * True while the queue is being worked through, so that a new request does not start a second
     * processing chain.
     */
    boolean processingRequests = false;

    /**
     * FIFO queue holding at most one request per product id, compared case-insensitively. The head
     * stays in the list while it is being handled and is removed by clearCredentialsRequest.
     */
    ArrayList<CredentialsRequest> pendingCredentialsRequests = new ArrayList<CredentialsRequest>();

    private c_2 billingClient;
    /**
     * Three states: null while a connection attempt is under way, false when not connected or when
     * setup failed, true once setup succeeded. storeIsAvailable and connectToGooglePlay both
     * depend on this.
     */
    private Boolean billingClientIsReady;
    /**
     * Keyed by each SkuDetails' i() value. skuDetails() looks entries up with the lowercased
     * product id and picks between this map and the subscription map.
     */
    private HashMap<String, SkuDetails> inAppPurchasesProductsCache = new HashMap<String, SkuDetails>();
    private HashMap<String, SkuDetails> subscriptionProductsCache = new HashMap<String, SkuDetails>();
    /**
     * Keyed by each Purchase's g() value. Rebuilt by processPurchases;
     * hasPurchasedProductIdentifier consults it only for subscription ids.
     */
    private HashMap<String, Purchase> purchasesCache = new HashMap<String, Purchase>();
    /**
     * Keyed by each record's d() value. Entries are only added or replaced, never removed. The
     * records are merged into every receipt.
     */
    private HashMap<String, PurchaseHistoryRecord> purchaseHistory = new HashMap<String, PurchaseHistoryRecord>();

    /**
     * Subscription product ids from config; must not be null because the constructor calls
     * isEmpty. An empty list turns off every "subs" store query.
     */
    private ArrayList<String> subscriptionSkus;

    /**
     * baseUrl and subscriptionSkus must be non-null. The billing connection starts here, so
     * refreshData runs asynchronously once setup succeeds.
     */
    public GoogleAuthorisation(String baseUrl, String skuPrefixSetting, ArrayList<String> subscriptionSkus, String uuid)
    {
        // Ensures exactly one slash before the endpoint names: "/api" and "/api/" both become
        // "/api/", giving "/api/verify_subscription".
        final String normalisedBaseUrl = baseUrl + (baseUrl.endsWith("/") ? "" : "/");
        verifyEndpoint = normalisedBaseUrl + "verify_subscription";
        // The %s is filled in validateAccess with the URL-encoded product id through
        // String.format. Any uuid parameter is appended after it, so the product id always stays
        // the first query value.
        editionCredentialsEndpoint = normalisedBaseUrl + "edition_credentials?sku=%s";
        // A null or empty uuid adds no parameter. Otherwise it is URL-encoded, so for example "a
        // b" becomes "a+b".
        if (uuid != null && uuid.length() != 0)
        {
            try
            {
                editionCredentialsEndpoint += "&uuid=" + URLEncoder.encode(uuid, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {}
        }

        // Lowercased here so that startsWith checks against lowercased product ids match.
        if (skuPrefixSetting != null)
            skuPrefix = GoogleAuthorisation.consistentProductId(skuPrefixSetting);
        else
            Log.log("GooglePlay: Single issue purchases are not enabled in the config");

        this.subscriptionSkus = subscriptionSkus;
        if (subscriptionSkus.isEmpty())
            Log.log("GooglePlay: Subscription purchases are not enabled in the config");

        // The completion runs only after the billing setup reports success; if setup fails, the
        // first refresh waits for a later foreground notification.
        connectToGooglePlay(new Runnable() { public void run() { refreshDataAfterConnect(); } });

        // These observers name methods as strings: foreground triggers a full refresh, a catalogue
        // change re-queries sku details, and termination fails all queued requests.
        NotificationCenter.addObserver(this, "refreshData", Application.WillEnterForegroundNotification, null);
        NotificationCenter.addObserver(this, "refreshSkuCaches", DocumentManager.OPDSChangedNotification, null);
        NotificationCenter.addObserver(this, "removeAuthReferences", Application.WillTerminateNotification, null);
    }

    private void refreshDataAfterConnect()
    {
        refreshData();
    }

    // Static methods

    protected static Dictionary buildNotificationDictionary(ChangeType type, Object extra)
    {
        return buildNotificationDictionary(type, null, extra);
    }

    private static Dictionary buildNotificationDictionary(ChangeType type, String identifier, Object extra)
    {
        // Always sets "provider" and "type". "identifier" and "extra" are added only when
        // non-null, so listeners must allow for them being absent.
        Dictionary dictionary = new Dictionary();
        dictionary.setObject("Google Play", "provider");
        if (identifier !=null)
            dictionary.setObject(identifier, "identifier");
        dictionary.setObject(type, "type");
        if (extra !=null)
            dictionary.setObject(extra, "extra");
        return dictionary;
    }

    protected static String consistentProductId(String productId)
    {
        // Every cache key comparison and queue match in this class uses this lowercased form. Null
        // passes through unchanged, so callers must handle a null id themselves.
        return productId == null ? null : productId.toLowerCase();
    }

    // Called by name from NotificationCenter and Dispatch

    void refreshData()
    {
        // The three refreshes start independently and may finish in any order. Only subscription
        // verification waits, because it runs after the history query so the receipt includes the
        // latest history.
        refreshSkuCaches();
        queryPurchases();
        queryPurchaseHistory(new Runnable() { public void run() { verifySubscriptionAfterHistory(); } });
    }

    void queryPurchaseHistory(Runnable completionBlock)
    {
        // Chains the history queries: in-app first, then subscriptions when configured, then the
        // completion. The completion therefore sees both histories merged.
        if (!subscriptionSkus.isEmpty())
            queryInAppPurchaseHistory(new Runnable() { public void run() { chainSubsPurchaseHistory(completionBlock); } });
        else
            queryInAppPurchaseHistory(completionBlock);
    }

    private void chainSubsPurchaseHistory(Runnable completionBlock) { querySubsPurchaseHistory(completionBlock); }

    void processPendingCredentialRequests()
    {
        // Drops any earlier delayed call so that only one poll is ever scheduled.
        Dispatch.cancelPreviousPerformRequestsWithSelector(this, "processPendingCredentialRequests", null);
        // Waits until the billing client is ready and one verify response has arrived, retrying
        // every 0.2 seconds for as long as either is missing. processingRequests is left as it
        // was.
        if (!storeIsAvailable() || !hasVerifiedSubscription)
        {
            Dispatch.performSelectorAfterDelay(this, "processPendingCredentialRequests", null, 0.2f);
            return;
        }

        // The queue is empty, so processing stops; the next added request starts it again.
        if (pendingCredentialsRequests.isEmpty())
        {
            processingRequests = false;
            return;
        }
        processingRequests = true;

        // The head is read but not removed: validateAccess, onPurchasesUpdated or
        // clearCredentialsRequest remove it once the outcome is known.
        final CredentialsRequest credentialsRequest = pendingCredentialsRequests.get(0);
        final String productId = credentialsRequest.identifier;

        // Owned products, whether through a subscription purchase or the server's issue list,
        // fetch credentials from the server; any other product goes to the store.
        if (hasPurchasedProductIdentifier(productId))
            validateAccess(credentialsRequest);
        else
        {
            final SkuDetails skuDetails = skuDetails(productId);

            // No cached details means the product cannot be bought. The request fails with -1, is
            // dropped, and the next one is tried after 0.2 seconds.
            if (skuDetails == null)
            {
                credentialsRequest.runFailure(-1);
                pendingCredentialsRequests.remove(0);
                Dispatch.performSelectorAfterDelay(this, "processPendingCredentialRequests", null, 0.2f);
            }
            else
            {
                // The queue pauses here; onPurchasesUpdated resumes it for single purchases,
                // either at once on failure or after a new verification on success.
                initiatePurchase(skuDetails, credentialsRequest);
            }
        }
    }

    void refreshSkuCaches()
    {
        // In-app details are always requested; subscription details only when subscription skus
        // are configured.
        refreshSkuCache("inapp");
        if (!subscriptionSkus.isEmpty())
            refreshSkuCache("subs");
    }

    void queryPurchases()
    {
        queryPurchases("inapp");
        if (!subscriptionSkus.isEmpty())
            queryPurchases("subs");
    }

    void queryPurchases(String skuType)
    {
        // Deferred through makeBillingClientRequest, so the query runs immediately when connected
        // or after a successful connection.
        makeBillingClientRequest(new Runnable() { public void run() { queryPurchasesFromStore(skuType); } });
    }

    private void queryPurchasesFromStore(String skuType)
    {
        // Only a result whose b() is 0 counts as success, here and in every other billing callback
        // in this class. Any other value just logs a() and leaves the caches untouched.
        Purchase.a_2 purchasesResult = billingClient.g(skuType);
        g_2 billingResult = purchasesResult.a();
        if (billingResult.b() == 0)
        {
            List<Purchase> purchases = purchasesResult.b();
            Log.log("GooglePlayBilling: %s purchases query returned %d", skuType, purchases != null ? purchases.size() : 0);
            // A null list processes nothing and posts no notification. An empty list still reaches
            // processPurchases, which then posts a restore notification.
            if (purchases != null)
                processPurchases(purchases, skuType);
        }
        else
            Log.log("GooglePlayBilling: bad response from %s purchases query - %s", skuType, billingResult.a());
    }

    private void resumePendingCredentialRequests()
    {
        processPendingCredentialRequests();
    }

    /**
     * Runs on termination. It disconnects and fails every queued request with -1, head first.
     */
    void removeAuthReferences()
    {
        disconnectFromGooglePlay();
        while (pendingCredentialsRequests.size() > 0)
        {
            final CredentialsRequest credentialsRequest = pendingCredentialsRequests.get(0);
            try
            {
                // An exception thrown by one handler is swallowed so that the remaining requests
                // still receive their failure.
                credentialsRequest.runFailure(-1);
            }
            catch (Exception e) {}
            pendingCredentialsRequests.remove(0);
        }
        // Reset so that a request added later starts the queue again.
        processingRequests = false;
    }

    // Sku caches

    void refreshSkuCache(String skuType)
    {
        // Subscription skus come straight from config. In-app skus are built from the document
        // list: each id is lowercased, checked against the prefix, and kept only if the document
        // requires authorisation.
        ArrayList<String> skuList = new ArrayList<String>();
        if (skuType.equals("subs"))
            skuList.addAll(subscriptionSkus);
        else
        {
            for (Document document : DocumentManager.sharedManager().documents())
            {
                final String rawProductId = document.productIdForAuthoriser(this);
                final String productId = consistentProductId(rawProductId);
                if (productId != null)
                {
                    // With a prefix of "com.app.issue", a document id "COM.APP.ISSUE_12" becomes
                    // "com.app.issue_12" and is kept, while "com.app.other" is skipped. With no
                    // prefix, every id is kept.
                    if (skuPrefix != null && !productId.startsWith(skuPrefix))
                        continue;
                    if (document.requiresAuthorisation())
                        skuList.add(productId);
                }
            }
        }

        // With nothing to query, the store is not contacted and both caches keep their old
        // entries.
        if (skuList.isEmpty())
        {
            Log.log("GooglePlayBilling: no %s skus to query", skuType);
            return;
        }

        // Copy captured by the runnable, which may run later after a connection is made.
        final String querySkuType = skuType;
        makeBillingClientRequest(new Runnable()
        {
            public void run()
            {
                querySkuDetailsFromStore(skuList, querySkuType);
            }
        });
    }

    private void querySkuDetailsFromStore(ArrayList skuList, String skuType)
    {
        // Builds the query parameters from the sku list and type; the reply arrives asynchronously
        // in handleSkuDetailsResponse.
        j_2.a_2 skuDetailsParams = j_2.c();
        skuDetailsParams.b(skuList);
        skuDetailsParams.c(skuType);
        billingClient.h(skuDetailsParams.a(), (billingResult, skuDetailsList) -> handleSkuDetailsResponse(skuType, billingResult, skuDetailsList));
    }

    private void handleSkuDetailsResponse(String skuType, g_2 billingResult, List details)
    {
        // On success, entries are added or replaced but never removed, so details for skus that
        // are no longer listed stay cached.
        final int resultCode = billingResult.b();
        if (resultCode == 0)
        {
            Log.log("GooglePlayBilling: sku details query returned %d %s purchases", details !=null ? details.size() : 0, skuType);
            if (details != null)
            {
                // "inapp" selects the in-app map; any other type, in practice "subs", selects the
                // subscription map.
                HashMap<String, SkuDetails> cache = skuType.equals("inapp") ? inAppPurchasesProductsCache : subscriptionProductsCache;
                for (SkuDetails skuDetails : (List<SkuDetails>)details)
                    cache.put(skuDetails.i(), skuDetails);
            }
            // Posted even when the details list is null, so listeners refresh prices and
            // purchasability after every successful query.
            NotificationCenter.postNotification(
                    "KGAuthChangeNotification",
                    this,
                    buildNotificationDictionary(ChangeType.restore, null, null));
        }
        else
            Log.log("GooglePlayBilling: invalid response from %s sku details query - %s", skuType, billingResult.a());
    }

    private SkuDetails skuDetails(String productId)
    {
        // The map is chosen by membership in subscriptionSkus. For example, a configured "Monthly"
        // is looked up as "monthly" in the subscription map, while any unlisted id is looked up in
        // the in-app map.
        productId = consistentProductId(productId);
        return ((isSubscriptionProduct(productId)) ? subscriptionProductsCache : inAppPurchasesProductsCache).get(productId);
    }

    // Purchase handling

    private void completePendingPurchase()
    {
        // Requires pendingPurchaseRequest to be non-null. It reports success with no credentials,
        // after which the request's handler re-verifies the subscription.
        pendingPurchaseRequest.runSuccess(null, null, null);
        pendingPurchaseRequest = null;
    }

    private void verifySubscriptionAfterPurchase()
    {
        // After a single-issue purchase, the queue waits for a fresh verify response so that
        // hasPurchasedProductIdentifier can see the server's updated issue list.
        verifySubscription(new Runnable() { public void run() { resumePendingCredentialRequests(); } });
    }

    void queryInAppPurchaseHistory(Runnable completionBlock)
    {
        queryPurchaseHistory("inapp", completionBlock);
    }

    void querySubsPurchaseHistory(Runnable completionBlock)
    {
        queryPurchaseHistory("subs", completionBlock);
    }

    /**
     * Deferred until the client is ready; the completion runs after the store replies.
     */
    void queryPurchaseHistory(String skuType, Runnable completionBlock)
    {
        final String historySkuType = skuType;
        final Runnable historyCompletionBlock = completionBlock;
        makeBillingClientRequest(new Runnable()
        {
            public void run()
            {
                queryPurchaseHistoryFromStore(historySkuType, historyCompletionBlock);
            }
        });
    }

    private void queryPurchaseHistoryFromStore(final String skuType, final Runnable completionBlock)
    {
        billingClient.f(skuType, (billingResult, purchasesList) -> handlePurchaseHistoryResponse(skuType, completionBlock, billingResult, purchasesList));
    }

    private void handlePurchaseHistoryResponse(String skuType, Runnable completionBlock, g_2 billingResult, List history)
    {
        // Successful records are merged by their d() value. The completion runs on both success
        // and failure, so any chain built on it always continues.
        int resultCode = billingResult.b();
        if (resultCode == 0)
        {
            Log.log("GooglePlayBilling: %s purchase history query returned %d items",  skuType, history != null ? history.size() : 0);
            if (history != null)
            {
                for (PurchaseHistoryRecord purchaseHistoryRecord : (List<PurchaseHistoryRecord>)history)
                    purchaseHistory.put(purchaseHistoryRecord.d(), purchaseHistoryRecord);
            }
        }
        else
            Log.log("GooglePlayBilling: bad response from %s purchase history query - %s", skuType, billingResult.a());
        if (completionBlock != null)
            completionBlock.run();
    }

    /**
     * Only one purchase runs at a time. A second call while one is pending only logs and returns,
     * leaving the new request unchanged.
     */
    private void initiatePurchase(final SkuDetails skuDetails, final CredentialsRequest credentialsRequest)
    {
        if (pendingPurchaseRequest != null)
        {
            Log.log("GooglePlayBilling: purchase request is ignored while another is currently in progress");
            return;
        }
        // Set before the possibly deferred launch so that a call made while connecting already
        // sees a purchase in progress.
        pendingPurchaseRequest = credentialsRequest;
        makeBillingClientRequest(new Runnable()
        {
            public void run()
            {
                launchBillingFlow(skuDetails);
            }
        });
    }

    private void launchBillingFlow(SkuDetails details)
    {
        // Built from the cached SkuDetails and launched against the current top activity; the
        // result arrives in onPurchasesUpdated.
        f_2.a_2 billingFlowParams = f_2.e();
        billingFlowParams.b(details);
        f_2 params = billingFlowParams.a();
        billingClient.d(Application.topActivity(), params);
    }

    @Override
    public void onPurchasesUpdated(g_2 billingResult, List<Purchase> purchases)
    {
        // Success with a pending purchase and exactly one purchase completes that purchase.
        // Success in any other case re-syncs the purchase cache from the whole list.
        int resultCode = billingResult.b();
        if (resultCode == 0)
        {
            if (purchases == null)
                Log.log("GooglePlayBilling: received updated purchases, but the list was null");
            else
            {
                Log.log("GooglePlayBilling: received updated purchases, returned %d purchases", purchases.size());
                if (pendingPurchaseRequest != null && purchases.size() == 1)
                {
                    final Purchase purchase = purchases.get(0);
                    processPurchase(purchase);
                    // Read before pendingPurchaseRequest may be cleared below, because the
                    // notification and the type check need it.
                    final String purchaseIdentifier = pendingPurchaseRequest.identifier;

                    Runnable completionBlock;
                    ChangeType changeType;
                    // Subscriptions keep pendingPurchaseRequest until the history refresh
                    // finishes, then report success through completePendingPurchase. Single
                    // purchases clear it at once and, after the history refresh, re-verify and
                    // resume the queue.
                    if (isSubscriptionProduct(purchaseIdentifier))
                    {
                        completionBlock = new Runnable() { public void run() { completePendingPurchase(); } };
                        changeType = ChangeType.subscribe;
                    }
                    else
                    {
                        completionBlock = new Runnable() { public void run() { verifySubscriptionAfterPurchase(); }};
                        changeType = ChangeType.purchase;
                        pendingPurchaseRequest = null;
                    }
                    queryPurchaseHistory(completionBlock);
                    NotificationCenter.postNotification(
                            "KGAuthChangeNotification",
                            this,
                            buildNotificationDictionary(changeType, purchaseIdentifier, purchase));
                }
                else
                    processPurchases(purchases);
            }
            return;
        }

        Log.log("GooglePlayBilling: received updated purchases - %s", billingResult.a());
        // Failure with no pending request, for example an update the user did not start here, is
        // only logged.
        if (pendingPurchaseRequest == null)
            return;

        String requestIdentifier = pendingPurchaseRequest.identifier;
        int errorCode = -1;
        String errorMessage = null;

        // Maps the store's b() code to the request's error code. -3, -1 and 2 give -2; 1 gives -3;
        // 4 gives -5; 7 gives -1 with an "already owned" message; any other code gives -1 with a
        // generic message.
        switch (resultCode)
        {
            case -3:
            case -1:
            case 2:
            {
                errorCode = -2;
                break;
            }
            case 1:
            {
                errorCode = -3;
                break;
            }
            case 4:
            {
                errorCode = -5;
                break;
            }
            case 7:
            {
                errorCode = -1;
                errorMessage = StringUtils.getLocalizedString("pugpig_auth_google_error_item_already_owned", "You already own this item.");
                break;
            }
            default:
            {
                errorMessage = StringUtils.getLocalizedString("pugpig_auth_google_error_unknown", "The store did not complete this purchase.");
                break;
            }
        }
        // A set message is always shown with its code. Without a message, store code 1, mapped to
        // -3, fails without display, while for example code 4 fails with -5 and is displayed.
        if (errorMessage != null)
            pendingPurchaseRequest.runFailure(errorCode, errorMessage);
        else
        {
            if (errorCode == -3)
                pendingPurchaseRequest.runFailureWithoutDisplay(errorCode);
            else
                pendingPurchaseRequest.runFailure(errorCode);
        }
        // Store code 7 re-queries purchases so that the item already owned enters purchasesCache.
        if (resultCode == 7)
            queryPurchases();
        pendingPurchaseRequest = null;
        // Only a non-subscription request is removed from the queue before processing moves on to
        // the next entry.
        if (!isSubscriptionProduct(requestIdentifier))
        {
            clearCredentialsRequest(requestIdentifier);
            processPendingCredentialRequests();
        }
    }

    private void processPurchases(List<Purchase> purchases)
    {
        processPurchases(purchases, null);
    }

    private void processPurchases(List<Purchase> purchases, String skuType)
    {
        // Without a sku type, the list is taken as complete and replaces the cache.
        if (skuType == null)
            purchasesCache.clear();
        else
        {
            // Drop cached entries for the listed purchases of this sku type before reprocessing them.
            HashMap<String, SkuDetails> productCache = skuType.equals("inapp") ?
                    inAppPurchasesProductsCache : subscriptionProductsCache;
            for (Purchase purchase : purchases)
            {
                final String sku = purchase.g();
                if (productCache.get(sku) != null)
                    purchasesCache.remove(sku);
            }
        }

        // Each purchase is filtered, cached and, when needed, acknowledged by processPurchase.
        for (Purchase purchase : purchases)
            processPurchase(purchase);
        // Posted every time, even for an empty list, so listeners re-read ownership.
        NotificationCenter.postNotification(
                "KGAuthChangeNotification",
                this,
                buildNotificationDictionary(ChangeType.restore, null));
    }

    private void processPurchase(Purchase purchase)
    {
        final String sku = purchase.g();

        // Purchases whose d() is 0 or 2 are logged, as unspecified or pending, and are neither
        // cached nor acknowledged.
        switch (purchase.d())
        {
            case 0:
            {
                Log.log("GooglePlayBilling: user has purchase in unspecified state %s", sku);
                return;
            }
            case 2:
            {
                Log.log("GooglePlayBilling: user has pending purchase - %s", sku);
                return;
            }
        }

        if (!verifyPurchase(purchase))
        {
            Log.log("GooglePlayBilling: could not verify payload - %s", purchase.a());
            return;
        }

        // Cached under its g() value before acknowledgement, so ownership shows even if the
        // acknowledgement call fails.
        purchasesCache.put(sku, purchase);

        // When h() is true, no further call is made. Otherwise the purchase's e() value is sent
        // through billingClient.a, and the outcome is only logged.
        if (purchase.h() == true)
            return;

        a_2.a_3 params = a_2.b();
        params.b(purchase.e());
        a_2 ackPurchaseParams = params.a();
        billingClient.a(ackPurchaseParams, billingResult ->
        {
            if (billingResult.b() == 0)
                Log.log("GooglePlayBilling: purchase was acknowledged - %s", sku);
            else
                Log.log("GooglePlayBilling: acknowledgment of purchase failed - %s", billingResult.a());
        });
    }

    private boolean verifyPurchase(Purchase purchase)
    {
        // Purchases are accepted without local verification.
        return true;
    }

    /**
     * Named target for the runnable chained after the history queries in refreshData.
     */
    private void verifySubscriptionAfterHistory()
    {
        verifySubscription();
    }

    // Base64 encoded JSON array of purchase data ("r") and signature ("s"), one entry per purchase token.
    @Override
    public String encodedReceiptData()
    {
        // Tokens already added; these prevent the same purchase from appearing twice when it is
        // both in the history and in purchasesCache.
        ArrayList<String> purchaseTokens = new ArrayList<String>();
        JSONArray universalReceipt = new JSONArray();

        // History records come first, using d() as the token and a() and c() as data and
        // signature. A record whose a() does not parse as JSON is skipped.
        Collection<PurchaseHistoryRecord> purchaseArray = purchaseHistory.values();
        for (PurchaseHistoryRecord purchase : purchaseArray)
        {

            String purchaseToken = purchase.d();
            if (purchaseTokens.contains(purchaseToken))
                continue;
            JSONObject jsonPurchase = new JSONObject();
            try
            {
                jsonPurchase.put("r", new JSONObject(purchase.a()));
                jsonPurchase.put("s", purchase.c());
            }
            catch (JSONException e)
            {
                Log.log("GooglePlayBilling: purchase %s couldn't added to universal receipt", purchase.d());
                continue;
            }
            purchaseTokens.add(purchaseToken);
            universalReceipt.put(jsonPurchase);
        }

        // Cached purchases come second, using g() as the token and c() and f() as data and
        // signature. With both maps empty, the result is the Base64 of "[]".
        Collection<Purchase> purchases = purchasesCache.values();
        for (Purchase purchase : purchases)
        {

            String purchaseToken = purchase.g();
            if (purchaseTokens.contains(purchaseToken))
                continue;
            JSONObject jsonPurchase = new JSONObject();
            try
            {
                jsonPurchase.put("r", new JSONObject(purchase.c()));
                jsonPurchase.put("s", purchase.f());
            }
            catch (JSONException e)
            {
                Log.log("GooglePlayBilling: purchase %s couldn't added to universal receipt", purchase.g());
                continue;
            }
            purchaseTokens.add(purchaseToken);
            universalReceipt.put(jsonPurchase);
        }
        String jsonData = universalReceipt.toString();
        // Base64.DEFAULT inserts line breaks into long output; callers form-encode the string,
        // which escapes them.
        return Base64.encodeToString(jsonData.getBytes(), Base64.DEFAULT);
    }

    private void verifySubscription()
    {
        verifySubscription(null);
    }

    /**
     * Posts the receipt as a form body "receipt=<encoded>"; the reply is handled asynchronously by
     * handleSubscriptionVerification.
     */
    private void verifySubscription(Runnable completionBlock)
    {
        final Runnable completion = completionBlock;

        String base64Data = encodedReceiptData();

        final URL url = URLUtils.URLWithString(verifyEndpoint);
        Log.log("GoogleAuth VerifyingSubscription %s :", url);
        URLRequest request = new URLRequest(url);
        request.setHTTPMethod("POST");
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("receipt", base64Data);
        // Uri.Builder percent-encodes the Base64 characters "+", "/" and "=" along with the line
        // breaks.
        final String encodedBodyString = builder.build().getEncodedQuery();
        request.setHTTPBody(StringUtils.stringDataUsingEncoding(encodedBodyString, "UTF-8"));

        new AsynchronousDownloader(request, new AsynchronousDownloadCompletionHandler()
        {
            public void run(URLResponse response, byte[] data, Exception exception)
            {
                handleSubscriptionVerification(completion, response, data, exception);
            }
        });
    }

    private void handleSubscriptionVerification(Runnable completionBlock, URLResponse response, byte[] data, Exception exception)
    {
        // Every exit path of this handler runs the completion exactly once, so chained steps such
        // as resuming the queue always follow.
        if (data == null || exception !=null)
        {
            Log.log("GoogleAuth: error: %s", exception != null ? exception.getLocalizedMessage() : "(null)");
            NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(ChangeType.error, null));
            if (completionBlock != null)
                completionBlock.run();
            return;
        }

        Log.log("GoogleAuth VerifyingSubscription: %s", StringUtils.stringWithData(data, "UTF-8"));

        // Set before the body is parsed, so even a malformed reply unblocks
        // processPendingCredentialRequests.
        hasVerifiedSubscription = true;

        XMLDOMParser parser = new XMLDOMParser(data);
        String subscriptionNode = parser.stringFromQuery("/subscription");
        if (subscriptionNode==null)
        {
            Log.log("GoogleAuth: invalid response from server");
            NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(ChangeType.error, null));
            if (completionBlock != null)
                completionBlock.run();
            return;
        }

        String userinfo =  parser.stringFromQuery("/subscription/userinfo");
        // User info is replaced only when the element exists; otherwise the previous value stays.
        // The message is overwritten on every reply, possibly with null.
        if (userinfo !=null)
            subscription.setUserInfo(parser.categoriesFromQuery("/subscription/userinfo/category"));
        subscription.setSubscriptionMessage(parser.stringFromQuery("/subscription/@message"));

        String subscriptionState = parser.stringFromQuery("/subscription/@state");
        if (subscriptionState == null)
        {
            Log.log("GoogleAuth: invalid response from server, no state attribute");
            NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(ChangeType.error, null));
            if (completionBlock != null)
                completionBlock.run();
            return;
        }
        // Only the state "active", in any letter case, marks the subscription active.
        subscription.setSubscriptionActive(subscriptionState.equalsIgnoreCase("active"));

        String issues = parser.stringFromQuery("/subscription/issues");
        // No issues element clears the granted list; access then depends on the active flag and on
        // purchases.
        if (issues==null)
        {
            subscription.setIssues(null);
            NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(ChangeType.access, null));
            if (completionBlock != null)
                completionBlock.run();
            return;
        }

        ArrayList<String> issueIds = parser.stringsFromXPath("/subscription/issues/issue");
        if (issueIds==null)
            issueIds = new ArrayList<String>();

        Log.log("GoogleAuth: user has access to %d issues via subscription", issueIds.size());

        ArrayList<String> lowercaseIssues = new ArrayList<String>();
        // Ids are lowercased and trimmed to match consistentProductId. For example, "
        // COM.APP.ISSUE_1 " becomes "com.app.issue_1".
        for (String issue : issueIds)
            lowercaseIssues.add(issue.toLowerCase().trim());

        subscription.setIssues(lowercaseIssues);
        NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(ChangeType.access, null));
        if (completionBlock != null)
            completionBlock.run();
    }

    // CredentialsRequest

    public void requestCredentialsForProductIdentifier(String _productId, AuthCompletionHandler handler)
    {
        final String productId = consistentProductId(_productId);
        final SkuDetails skuDetails = skuDetails(productId);

        final CredentialsRequest credentialsRequest = new CredentialsRequest(productId, handler);

        // Refusal checks run only after verification and only for ids the subscription does not
        // grant: no cached details gives -6, and no prefix or a non-matching prefix gives -5.
        // Before verification, every request is queued.
        if (hasVerifiedSubscription &&
                !subscription.grantsAccessToIdentifier(productId))
        {
            if (skuDetails == null)
            {
                credentialsRequest.runFailure(-6);
                return;
            }
            if (skuPrefix == null || !productId.startsWith(skuPrefix))
            {
                credentialsRequest.runFailure(-5);
                return;
            }
        }

        // A request for an id already queued is not added, so only the first request's handler is
        // called.
        if (!hasCredentialsRequestForIdentifier(productId))
        {
            pendingCredentialsRequests.add(credentialsRequest);
            if (!processingRequests)
                processPendingCredentialRequests();
        }
    }

    /**
     * Sends the full receipt to the credentials endpoint for the request's product. Whatever the
     * outcome, the queue then moves on to its next entry.
     */
    protected void validateAccess(final CredentialsRequest credentialsRequest)
    {
        final String productId = GoogleAuthorisation.consistentProductId(credentialsRequest.identifier);

        String receiptData = this.encodedReceiptData();

        URL url = null;
        try
        {
            url = URLUtils.URLWithString(String.format(editionCredentialsEndpoint, URLEncoder.encode(productId, "UTF-8")));
        } catch (UnsupportedEncodingException e)
        {
            return;
        }

        // Logs the id without URL encoding; the request itself uses the encoded URL built above.
        Log.log("GoogleAuth RequestCredentials %s", String.format(editionCredentialsEndpoint, productId));
        URLRequest request = new URLRequest(url);
        request.setHTTPMethod("POST");
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("receipt", receiptData);
        final String encodedBodyString = builder.build().getEncodedQuery();
        request.setHTTPBody(StringUtils.stringDataUsingEncoding(encodedBodyString, "UTF-8"));

        new AsynchronousDownloader(request, new AsynchronousDownloadCompletionHandler() {
            @Override
            public void run(URLResponse response, byte[] data, Exception exception) {
                boolean success = false;

                int errorCode = -1;
                String errorMessage = null;

                if (data != null && exception == null)
                {
                    Log.log("GoogleAuth RequestedCredentials: %s", StringUtils.stringWithData(data, "UTF-8"));
                    XMLDOMParser parser = new XMLDOMParser(data);

                    // The status is read from a top-level error element first, then from one
                    // nested under credentials. "PurchaseCancelled" maps to -3,
                    // "SubscriptionExpired" to -4, and any other non-empty status to -1.
                    String errorStatus = parser.stringFromQuery("/error/@status");
                    if (errorStatus == null) errorStatus = parser.stringFromQuery("/credentials/error/@status");

                    errorMessage = parser.stringFromQuery("/credentials/error/@message");

                    if (errorStatus != null && errorStatus.length() > 0)
                    {
                        if (errorStatus.equalsIgnoreCase("PurchaseCancelled")) errorCode = -3;
                        else if (errorStatus.equalsIgnoreCase("SubscriptionExpired")) errorCode = -4;
                        else errorCode = -1;
                    }

                    String userId = parser.stringFromQuery("/credentials/userid");
                    String password = parser.stringFromQuery("/credentials/password");
                    Dictionary headers = parser.dictionaryFromQuery("/credentials/header", "@name");
                    // Success needs both a non-empty user id and password, or at least one header.
                    // A reply with only headers succeeds, with null user id and password.
                    if ((userId != null && password != null && userId.length() > 0 && password.length() > 0) ||
                            (headers != null && headers.count() > 0))
                    {
                        success = true;
                        credentialsRequest.runSuccess(userId, password, headers);
                        clearCredentialsRequest(productId);
                    }
                }
                else
                {
                    Log.log("GoogleAuth RequestedCredentials error: %s", exception != null ? exception.getLocalizedMessage() : "(null)");
                    // Transport failure or an empty body gives -2 with no message.
                    errorCode = -2;
                    errorMessage = null;
                }

                if (!success)
                {
                    // A reply with neither credentials nor a status still fails, with -1 and any
                    // message found.
                    credentialsRequest.runFailure(errorCode, errorMessage);
                    clearCredentialsRequest(productId);
                    NotificationCenter.postNotification(
                            "KGAuthChangeNotification",
                            GoogleAuthorisation.this,
                            buildNotificationDictionary(ChangeType.error, productId, null));
                }

                // Runs after both success and failure; the head has already been removed by
                // clearCredentialsRequest.
                processPendingCredentialRequests();
            }
        });
    }

    protected void clearCredentialsRequest(String productId)
    {
        // Removes only the first case-insensitive match, which is enough because
        // requestCredentialsForProductIdentifier never queues an id twice.
        for (int i = 0; i < pendingCredentialsRequests.size(); i++)
        {
            final CredentialsRequest credentialsRequest_ = pendingCredentialsRequests.get(i);
            if (credentialsRequest_.identifier.equalsIgnoreCase(productId))
            {
                pendingCredentialsRequests.remove(i);
                return;
            }
        }
    }

    // Utiltity

    private void connectToGooglePlay(final Runnable completion)
    {
        // Connected already, so the completion runs synchronously.
        if (storeIsAvailable())
        {
            completion.run();
            return;
        }

        // The client is built once, with this instance as listener, and then reused for every
        // reconnection.
        if (billingClient == null)
        {
            c_2.a_2 params = c_2.e(Application.context());
            params.c(this);
            params.b();
            billingClient = params.a();
            billingClientIsReady = false;
        }

        // Another attempt is in progress, so this call retries by name after 0.2 seconds, carrying
        // the completion along.
        if (billingClientIsReady == null)
        {
            Dispatch.performSelectorAfterDelay(this, "connectToGooglePlay", completion, 0.2f);
            return;
        }
        // Marks the attempt as in progress before setup starts, so overlapping calls poll instead
        // of starting a second setup.
        billingClientIsReady = null;

        billingClient.i(new e_2()
        {
            @Override
            public void onBillingServiceDisconnected()
            {
                // A later makeBillingClientRequest sees that the store is unavailable and
                // reconnects.
                billingClientIsReady = false;
                Log.log("GooglePlayBilling: service was disconnected");
            }

            @Override
            public void onBillingSetupFinished(g_2 billingResult)
            {
                if (billingResult.b() == 0)
                {
                    billingClientIsReady = true;
                    Log.log("GooglePlayBilling: service has connected");
                    completion.run();
                }
                else
                {
                    // The completion is not run; the work waits until a later call reconnects.
                    billingClientIsReady = false;
                    Log.log("GooglePlayBilling: service connection could not be made - %s", billingResult.a());
                }
            }
        });
    }

    private void disconnectFromGooglePlay()
    {
        if (billingClient != null)
            billingClient.b();
    }

    /**
     * Every store call goes through this method, so it never reaches a client that is not ready.
     */
    private void makeBillingClientRequest(Runnable runnable)
    {
        if (storeIsAvailable())
            runnable.run();
        else
            connectToGooglePlay(runnable);
    }

    private boolean hasCredentialsRequestForIdentifier(String productId)
    {
        for (CredentialsRequest existingRequest : pendingCredentialsRequests)
        {
            if (existingRequest.identifier.equalsIgnoreCase(productId))
                return true;
        }
        return false;
    }

    public boolean isSubscriptionProduct(String productId)
    {
        return subscriptionSkus.contains(consistentProductId(productId));
    }

    public Boolean storeIsAvailable()
    {
        // The null check comes first because unboxing a null Boolean would throw. All of these
        // must hold: setup succeeded, the client exists, and the client's c() is true.
        return billingClientIsReady != null && billingClientIsReady && billingClient != null && billingClient.c();
    }

    private void onSubscribeAuthComplete(String title, String userId, String password, Dictionary headers, AuthError error)
    {
        // Shows any purchase error, then re-verifies in either case so that the subscription state
        // reflects the result.
        if (error != null)
            AuthHelper.displayAuthError(error);
        verifySubscription();
    }

    // Authorisation

    public String key()
    {
        return "http://schema.pugpig.com/productid/google";
    }

    public boolean canPurchaseProductIdentifier(String productId)
    {
        // Subscription ids need only cached details. Other ids also need single-issue purchases
        // enabled, although the prefix itself is not checked here.
        final boolean isSubscriptionIdentifier = isSubscriptionProduct(GoogleAuthorisation.consistentProductId(productId));
        if (!isSubscriptionIdentifier && skuPrefix == null)
            return false;
        return skuDetails(productId) != null;
    }

    public boolean hasPurchasedProductIdentifier(String productId)
    {
        productId = GoogleAuthorisation.consistentProductId(productId);
        // Only subscription ids are matched against local purchases. Single-issue ownership comes
        // from the server's issue list, through subscription.grantsAccessToIdentifier.
        if (isSubscriptionProduct(productId) && purchasesCache.get(productId) != null)
            return true;

        return subscription.grantsAccessToIdentifier(productId);
    }

    public boolean hasPreviouslyOwned(String productId)
    {
        // The id is looked up as given, without lowercasing, against the d() keys of the history.
        return purchaseHistory.get(productId) != null;
    }

    public void subscribe(String productIdentifier)
    {
        final String productId = GoogleAuthorisation.consistentProductId(productIdentifier);
        final SkuDetails details = subscriptionProductsCache.get(productId);
        // Details must be cached in the subscription map and the id must be configured; otherwise
        // error -5 is shown. An id already owned shows -1.
        if (details == null || !isSubscriptionProduct(productId))
        {
            AuthHelper.displayAuthError(new AuthError(-5));
            return;
        }

        if (hasPurchasedProductIdentifier(productId))
        {
            AuthHelper.displayAuthError(new AuthError(-1));
            return;
        }
        // This request does not go into the queue; its handler goes through
        // onSubscribeAuthComplete, which re-verifies.
        initiatePurchase(details, new CredentialsRequest(productId,
                (title, userId, password, headers, error) -> onSubscribeAuthComplete(title, userId, password, headers, error)));
    }

    public boolean isSubscribed()
    {
        // True if any configured subscription is held locally; otherwise the server's active flag
        // decides.
        for (String skuIdentifier : subscriptionSkus)
        {
            if (hasPurchasedProductIdentifier(skuIdentifier))
                return true;
        }
        return subscription.subscriptionActive();
    }

    public Dictionary userInfo()
    {
        return subscription.userInfo();
    }

    public String message()
    {
        return subscription.message();
    }

    // Price
    public double priceValue(String productId)
    {
        SkuDetails skuDetails = skuDetails(productId);
        if (skuDetails == null)
            return 0;
        // The g() value is divided by 100000.0; for example, 4990000 gives 49.9. Products with no
        // cached details give 0.
        return skuDetails.g() / 100000.0;
    }

    public String price(String productId)
    {
        SkuDetails skuDetails = skuDetails(productId);
        // Like the other price and period getters below, this returns null, or 0 for the cycle
        // count, when the product's details are not cached.
        return skuDetails != null ? skuDetails.f() : null;
    }

    public String priceCurrency(String productId)
    {
        SkuDetails skuDetails = skuDetails(productId);
        return skuDetails != null ? skuDetails.h() : null;
    }

    // Free trial info
    public String freeTrialPeriod(String productId)
    {
        SkuDetails skuDetails = skuDetails(productId);
        return skuDetails != null ? skuDetails.a() : null;
    }

    // Introductory price info
    public String introductoryPrice(String productId)
    {
        SkuDetails skuDetails = skuDetails(productId);
        return skuDetails != null ? skuDetails.b() : null;
    }

    public int introductoryPriceCycles(String productId)
    {
        SkuDetails skuDetails = skuDetails(productId);
        return skuDetails != null ? skuDetails.c() : 0;
    }

    public String introductoryPricePeriod(String productId)
    {
        SkuDetails skuDetails = skuDetails(productId);
        return skuDetails != null ? skuDetails.d() : null;
    }

    // Subscription period info
    public String subscriptionPeriod(String productId)
    {
        SkuDetails skuDetails = skuDetails(productId);
        return skuDetails != null ? skuDetails.j() : null;
    }
}
