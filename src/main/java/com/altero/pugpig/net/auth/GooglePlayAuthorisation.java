/*
 * Keeps a reader's store entitlements in step with the Play Billing client and a remote verify
 * endpoint, and caches the outcome in UserDefaults so it survives restarts. The constructor
 * restores the cached state, asks for a status refresh on each foreground event, connects the
 * billing client and starts a worker thread that serves queued product-detail requests.
 * updateStoreStatus is the main path: it refreshes subscription details, queries owned purchases,
 * collects purchase history, then posts that history as a base64 receipt to the endpoint and
 * applies the XML reply's state, message, user info and issue list. Purchases from a billing flow
 * arrive in onPurchasesUpdated, are acknowledged and recorded by token, and trigger a fresh status
 * update before their change broadcasts go out. The storeAvailable and updatingStoreStatus flags
 * are shared by all the callbacks and decide whether a request runs now, waits for a reconnect or
 * is skipped.
 */
package com.altero.pugpig.net.auth;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpig.util.XMLDOMParser;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.FileUtils;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.w3c.dom.Node;

public class GooglePlayAuthorisation implements Authorisation, PurchasesUpdatedListener {
    public static final String StoreName = "googleplay";
    /**
     * Maps each configured subscription SKU found in a validated purchase to that purchase's
     * token. A SUBS purchase query clears and refills it, and buy reads it to choose which owned
     * subscription a new one replaces.
     */
    private final HashMap<String, String> activeSubscriptionSkuTokens = new HashMap<>();
    private final BillingClient billingClient;
    /**
     * Appended as given to the verify POST body, straight after the encoded receipt parameter, so
     * it has to carry its own leading separator such as an ampersand.
     */
    private String defaultParams;
    /**
     * Suffix for every persisted key, so the user info key, for example, is formatted as
     * "KGPPUserInfoGooglePlay".
     */
    private final String name = "GooglePlay";
    private Dictionary activeUserInfo;
    private String activeSubscriptionMessage;
    private boolean subscriptionActive;
    /**
     * Issue patterns from the last verify reply. Null means the reply had no issues element, and
     * then access falls back to subscriptionActive. An empty list grants no issue.
     */
    private ArrayList<String> allowedIssues;
    /**
     * SKUs the caller treats as subscriptions: they are queried as SUBS, their tokens are tracked,
     * and their purchases broadcast as subscribe rather than purchase.
     */
    public List<String> subscriptionSkus;
    /**
     * Set to true only after billing setup reports OK, and set back to false on any disconnect
     * report. buy and updateStoreStatus do nothing while it is false.
     */
    private boolean storeAvailable = false;
    /**
     * Blocks a second status update from starting while one is being issued. Every disconnect path
     * clears it as well, so a lost connection cannot leave it stuck on true.
     */
    private boolean updatingStoreStatus = false;
    /**
     * Filled only by querySubscriptionSkus with the configured SKUs the store actually returned.
     * subscribe refuses any product id that is not in it.
     */
    public Map<String, SkuDetails> availableSubscriptions = new HashMap<>();
    /**
     * Holds details for both one-off and subscription SKUs, written by both detail queries. buy,
     * title, price, priceValue and priceCurrency read from it and give null or zero for SKUs not
     * yet answered.
     */
    public ConcurrentHashMap<String, SkuDetails> productCache = new ConcurrentHashMap<>();

    /**
     * Each set is one batch of uncached SKUs from queryProducts. The worker thread takes one set
     * at a time and issues one details query for it.
     */
    final BlockingQueue<Set<String>> productRequestQueue = new LinkedBlockingQueue<>();

    private final URL verifyEndpoint;
    /**
     * Holds the latest history record per SKU across SUBS and INAPP queries. A record for a SKU
     * that is already present replaces the old one, and nothing in this class removes entries.
     */
    private final Map<String, PurchaseHistoryRecord> purchaseHistory = new HashMap<>();

    /**
     * A null subs list becomes an empty list, so subscriptionSkus is never null afterwards.
     */
    public GooglePlayAuthorisation(URL endpoint, List<String> subs) {
        super();

        // The same keys are formatted again inside each setter, so reads and writes agree only
        // while both use the same format strings and name.
        final String UserInfoKey = String.format("KGPPUserInfo%s", name);
        final String SubscriptionMessageKey = String.format("KGPPSubscriptionMessage%s", name);
        final String SubscriptionActiveKey = String.format("KGPPSubscriptionActive%s", name);
        final String AllowedIssuesKey = String.format("KGPPAllowedIssues%s", name);

        UserDefaults userDefaults = new UserDefaults();
        activeUserInfo = userDefaults.dictionaryForKey(UserInfoKey);
        activeSubscriptionMessage = userDefaults.stringForKey(SubscriptionMessageKey);
        subscriptionActive = userDefaults.boolForKey(SubscriptionActiveKey);
        allowedIssues = userDefaults.stringsForKey(AllowedIssuesKey);

        subscriptionSkus = subs == null ? new ArrayList() : subs;
        // The verify URL is the relative path "verify_subscription" resolved against the given
        // endpoint.
        verifyEndpoint = URLUtils.URLWithString("verify_subscription", endpoint);

        // Refreshes the store status on every foreground event. updateStoreStatus ignores the call
        // if the store is not connected or an update is already in progress.
        HashMap handlers = new HashMap();
        handlers.put(AppBroadcastReceiver.Action.ApplicationForegrounded, (IRunnableWith<Bundle>)(data) -> {
            GooglePlayAuthorisation.this.updateStoreStatus();
        });
        AppBroadcastReceiver.register(App.getContext(), handlers);

        // Registering this object as listener routes the results of launched billing flows to
        // onPurchasesUpdated. Enabling pending purchases lets PENDING purchases reach
        // processPurchases, which logs them and grants nothing.
        billingClient = BillingClient.newBuilder(App.getContext())
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // The first status update runs only if setup reports OK; any other setup result drops the
        // runnable.
        startBillingClient(() -> {
            GooglePlayAuthorisation.this.updateStoreStatus();
        });

        // take() blocks until queryProducts adds a set, so the thread stays idle between requests.
        // Only an interrupt ends the loop.
        new Thread(() -> {
           try {
               Thread.currentThread().setName("GooglePlay product updater thread");
               while (true) {
                   queryProductSkus(GooglePlayAuthorisation.this.productRequestQueue.take());
               }
           } catch (InterruptedException ignoreSystemExit) {
           }
        }).start();
    }

    public boolean isStoreAvailable() {
        return storeAvailable;
    }


    /**
     * Persists the flag and syncs only when the value actually changes. Unlike the issue and user
     * info setters, it sends no broadcast.
     */
    private void setSubscriptionActive(boolean subscriptionActive) {
        final String SubscriptionActiveKey = String.format("KGPPSubscriptionActive%s", name);

        if (this.subscriptionActive != subscriptionActive) {
            this.subscriptionActive = subscriptionActive;
            UserDefaults userDefaults = new UserDefaults();
            userDefaults.setBool(this.subscriptionActive, SubscriptionActiveKey);
            userDefaults.synchronize();
        }
    }

    // Authorisation

    @Override
    public boolean hasPurchasedSubscription() {
        return subscriptionActive;
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        // With no issue list, every product id gets the subscription flag's answer, null ids
        // included. Once a list exists, a null id is always refused.
        if (allowedIssues == null) {
            return subscriptionActive ? true : false;
        } else if (productIdentifier == null) {
            return false;
        }

        boolean hasPurchased = false;
        // A pattern ending in "*" matches by prefix and any other pattern must match exactly. For
        // example, "2021-*" matches "2021-05" because its prefix is "2021-", while "2021-05"
        // matches only itself. A lone "*" has an empty prefix and matches every id.
        for (String pattern : allowedIssues) {
            if (pattern.endsWith("*")) {
                if (productIdentifier.startsWith(pattern.substring(0, pattern.length() - 1))) {
                    hasPurchased = true;
                    break;
                }
            } else {
                if (pattern.equals(productIdentifier)) {
                    hasPurchased = true;
                    break;
                }
            }
        }

        return hasPurchased;
    }

    public String subscriptionMessage() {
        return this.activeSubscriptionMessage;
    }

    @Override
    public Dictionary userInfo() {
        return this.activeUserInfo;
    }

    private void setAllowedIssues(ArrayList<String> allowedIssues) {
        final String AllowedIssuesKey = String.format("KGPPAllowedIssues%s", name);

        // Compares by reference, so a reply that carries an issues element always brings a new
        // list object and is persisted and broadcast again, even when its contents match. A null
        // list replacing null does nothing.
        if (this.allowedIssues != allowedIssues) {
            this.allowedIssues = allowedIssues;
            UserDefaults userDefaults = new UserDefaults();
            userDefaults.setObject(this.allowedIssues, AllowedIssuesKey);
            userDefaults.synchronize();
            // The access broadcast carries the new list, or no extra when the list became null.
            broadcastAuthorisationUpdated(ChangeType.access, null, allowedIssues);
        }
    }

    public ArrayList<String> allowedIssues() {
        return this.allowedIssues;
    }

    private void setActiveSubscriptionMessage(String message) {
        final String SubscriptionMessageKey = String.format("KGPPSubscriptionMessage%s", name);

        // Objects.equals treats two nulls as equal, so a missing message that stays missing is not
        // written again.
        if (!Objects.equals(this.activeSubscriptionMessage, message)) {
            this.activeSubscriptionMessage = message;
            UserDefaults userDefaults = new UserDefaults();
            userDefaults.setObject(this.activeSubscriptionMessage, SubscriptionMessageKey);
            userDefaults.synchronize();
        }
    }

    private void setActiveUserInfo(Dictionary userInfo) {
        final String UserInfoKey = String.format("KGPPUserInfo%s", name);

        // Also compares by reference. The broadcast carries the dictionary's underlying map, or no
        // extra when user info is cleared.
        if (this.activeUserInfo != userInfo) {
            this.activeUserInfo = userInfo;
            UserDefaults userDefaults = new UserDefaults();
            userDefaults.setObject(this.activeUserInfo, UserInfoKey);
            userDefaults.synchronize();

            broadcastAuthorisationUpdated(ChangeType.userinfo, null, this.activeUserInfo != null ? this.activeUserInfo.map : null);
        }
    }

    /**
     * Accepts only SKUs that the SUBS details query returned, so calling it before that query has
     * answered just logs and returns.
     */
    public void subscribe(final Activity activity,  final String productId) {
        if (availableSubscriptions.get(productId) == null) {
            App.getLog().d("Google Play - failed to subscibe to %s : not an available subscription", productId);
            return;
        }
        buy(activity, productId);
    }

    public void buy(final Activity activity, final String productId) {

        // When the store is not connected nothing happens, not even a reconnect. Reconnecting
        // happens only through executeServiceRequest on other paths.
        if (isStoreAvailable()) {
            executeServiceRequest(() -> {
                // The details come from productCache, so a one-off product must already have been
                // requested through queryProducts and answered.
                SkuDetails skuDetails = productCache.get(productId);

                if (skuDetails == null) {
                    App.getLog().d("Google Play - failed to buy to %s : cannot get sku details", productId);
                    return;
                }

                BillingFlowParams.Builder billingBuilder = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails);

                // When subscription levels are configured and the reader already owns a
                // subscription in some level, the purchase becomes a replacement of that
                // subscription and uses its token.
                BoltConfig.SubscriptionLevelGroup subscriptionLevelGroup = App.getAuth().getSubscriptionLevelGroup();
                if (subscriptionLevelGroup != null) {
                    BoltConfig.SubscriptionLevel newSubLevel = subscriptionLevelForSku(productId, subscriptionLevelGroup);
                    String activeSubSku = null;
                    String activeSubToken = null;
                    BoltConfig.SubscriptionLevel activeSubLevel = null;
                    // HashMap order is unspecified, so with several owned subscriptions the first
                    // entry found that belongs to any level is used. If none match, the last
                    // entry's SKU and token are left in the locals but activeSubLevel stays null,
                    // so no replacement is set up.
                    Iterator i = activeSubscriptionSkuTokens.entrySet().iterator();
                    while (i.hasNext()) {
                        Map.Entry<String, String> entry = (Map.Entry<String, String>) i.next();
                        activeSubSku = entry.getKey();
                        activeSubToken = entry.getValue();
                        activeSubLevel = subscriptionLevelForSku(activeSubSku, subscriptionLevelGroup);
                        if (activeSubLevel != null) {
                            break;
                        }
                    }

                    // The comparison is by position in the level list. With levels [basic,
                    // premium], going from basic (0) to premium (1) is an upgrade and is prorated
                    // immediately. Premium to basic, or a new SKU in the same level (equal
                    // indexes), counts as a downgrade and is deferred.
                    if (newSubLevel != null && activeSubLevel != null) {
                        // Have active and new subscription, check which levels.
                        boolean upgradingSubscription = (subscriptionLevelGroup.subscriptionLevels.indexOf(newSubLevel) > subscriptionLevelGroup.subscriptionLevels.indexOf(activeSubLevel));
                        billingBuilder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                .setOldSkuPurchaseToken(activeSubToken)
                                .setReplaceSkusProrationMode(upgradingSubscription ? BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION : BillingFlowParams.ProrationMode.DEFERRED)
                                .build());

                        App.getLog().d("Google Play - purchase will %s from %s to %s", upgradingSubscription ? "upgrade" : "downgrade", activeSubSku, productId);
                    }
                }

                BillingFlowParams billingParams = billingBuilder.build();

                // The result only says whether the flow launched. Whether the purchase happened
                // arrives later through onPurchasesUpdated.
                BillingResult billingResult = billingClient.launchBillingFlow(activity, billingParams);

                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    App.getLog().d("Google Play - failed to buy to %s : (%d)", productId, billingResult.getResponseCode());
                }
            });
        }
    }

    /**
     * Returns the first level whose SKU list contains sku, or null when no level lists it.
     */
    private BoltConfig.SubscriptionLevel subscriptionLevelForSku(final String sku, final BoltConfig.SubscriptionLevelGroup subscriptionLevels) {
        for (BoltConfig.SubscriptionLevel subscriptionLevel: subscriptionLevels.subscriptionLevels) {
            if (subscriptionLevel.subs.contains(sku)) {
                return subscriptionLevel;
            }
        }
        return null;
    }

    /**
     * True for any SKU that has a history record, which is filled only by queryPurchaseHistory
     * during a status update.
     */
    public boolean isPreviouslyOwned(final String sku) {
        return purchaseHistory.get(sku) != null;
    }

    /**
     * Builds a JSON array with one object per history entry, for example
     * [{"r":{...},"s":"sig1"},{"r":{...},"s":"sig2"}]. With no history it returns "[]". Once
     * anything follows the '[', the length check adds a comma before each later entry.
     */
    public String receipts() {
        StringBuilder builder = new StringBuilder();

        builder.append('[');

        for (String sku : purchaseHistory.keySet()) {
            if (builder.length() > 1) {
                builder.append(',');
            }

            PurchaseHistoryRecord record = purchaseHistory.get(sku);

            builder.append("{\"r\":");
            // The record's original JSON is inserted unquoted because it is already a JSON object.
            // The signature is wrapped in quotes as a string.
            builder.append(record.getOriginalJson());
            builder.append(",\"s\":\"");
            builder.append(record.getSignature());
            builder.append("\"}");
        }

        builder.append(']');

        return builder.toString();
    }

    /**
     * Writes the receipts JSON to a fixed file in the app files directory and overwrites any
     * earlier export. If the write fails the partial file is deleted, and a URI is built either
     * way.
     */
    public Uri getReceiptsExportUri() {
        String receipt = receipts();
        String exportFilePath = FileUtils.appendPath(App.getContext().getFilesDir().getAbsolutePath(), "googlereceipt.txt");

        try {
            FileOutputStream stream = new FileOutputStream(exportFilePath, false);
            FileChannel fc = stream.getChannel();
            fc.write(ByteBuffer.wrap(receipt.getBytes(StandardCharsets.UTF_8)));
            fc.close();
        } catch (IOException e) {
            FileUtils.removeItemAtPath(new File(exportFilePath));
        }

        return App.getShare().externalUriForURL(FileUtils.fileURLWithPath(exportFilePath));
    }

    public String title(final String sku) {
        SkuDetails skuDetails = productCache.get(sku);
        return skuDetails != null ? skuDetails.getTitle() : null;
    }

    public String price(final String sku) {
        SkuDetails skuDetails = productCache.get(sku);
        return skuDetails != null ? skuDetails.getPrice() : null;
    }

    /**
     * Converts micros to units: 4990000 micros gives 4.99. An unknown SKU gives 0.0, which is
     * returned directly.
     */
    public double priceValue(final String sku) {
        double priceValue = priceValueMicro(sku);
        if (priceValue == 0.0) {
            return priceValue;
        } else {
            return priceValue / 1000000.0;
        }
    }

    private double priceValueMicro(final String sku) {
        SkuDetails skuDetails = productCache.get(sku);
        // The store gives the amount as a long in millionths of the currency unit, and here it is
        // widened to double.
        return skuDetails != null ? Double.valueOf(skuDetails.getPriceAmountMicros()) : 0.0;
    }

    public String priceCurrency(final String sku) {
        SkuDetails skuDetails = productCache.get(sku);
        return skuDetails != null ? skuDetails.getPriceCurrencyCode() : null;
    }

    /**
     * Only SKUs missing from the cache are queued, and nothing is queued when all are cached.
     * Details arrive later in productCache. A SKU requested again before its first answer is
     * queued a second time.
     */
    public void queryProducts(Set<String> productIdentifiers) {
        Set<String> requestSkus = new HashSet(); // Only skus not already cached

        for (String sku : productIdentifiers) {
            if (!productCache.containsKey(sku)) {
                requestSkus.add(sku);
            }
        }

        if (!requestSkus.isEmpty()) {
            productRequestQueue.add(requestSkus);
        }
    }

    public void updateStoreStatus() {
        updateStoreStatus(null);
    }

    /**
     * The completion runs only after a verify request has finished. It is not called when an
     * update is already running, when the store is unavailable, when the history query fails, or
     * when the reply's state is not one of the three known values.
     */
    protected void updateStoreStatus(IRunnableWith<Boolean> queryPurchaseHistoryCompletion) {
        final IRunnableWith<Boolean> completionHandler = queryPurchaseHistoryCompletion;

        if (updatingStoreStatus) {
            return;
        }

        // The store flag is checked here without reconnecting. The request below then runs at
        // once, because executeServiceRequest sees the store as available.
        if (storeAvailable) {
            updatingStoreStatus = true;
            executeServiceRequest(new Runnable() {

                public void run() {
                    // These three calls start back to back. Subscription details and owned
                    // purchases complete on their own callbacks, and only the history query gates
                    // the verify request.
                    querySubscriptionSkus();
                    queryPurchases();// This queries aysncronously
                    queryPurchaseHistory(new IRunnableWith<Boolean>() {
                        @Override
                        public void run(Boolean value) {
                            if (value) {
                                // POST with a 30-second timeout. The User-Agent and, when set, the
                                // active bundle's locale go in headers so the server can tailor
                                // its reply.
                                URLRequest request = new URLRequest(verifyEndpoint, false, 30.0f);
                                request.setHTTPMethod("POST");

                                request.setHTTPHeaderField("User-Agent", WebViewHelper.getUserAgent());
                                if (!TextUtils.isEmpty(BoltBundle.activeBundle.localeTag)) {
                                    request.setHTTPHeaderField("Accept-Language", BoltBundle.activeBundle.localeTag);
                                }

                                Uri.Builder builder = new Uri.Builder();
                                // The receipts JSON is UTF-8 encoded and base64 encoded without
                                // line breaks, then appendQueryParameter percent-encodes it.
                                // getEncodedQuery yields "receipt=..." with the default params
                                // appended directly after it.
                                builder.appendQueryParameter("receipt", Base64.encodeToString(StringUtils.stringDataUsingEncoding(receipts(), "UTF-8"), Base64.NO_WRAP));
                                String postString = builder.build().getEncodedQuery() + getDefaultParams();
                                request.setHTTPBody(StringUtils.stringDataUsingEncoding(postString, "UTF-8"));

                                App.getLog().d("Google Play - Store UpdateSubscription %s :\n%s", String.format(verifyEndpoint.toString(), "???"), postString == null ? "???" : postString);
                                new AsynchronousDownloader(request, new AsynchronousDownloadCompletionHandler() {
                                    // Returns null when the query finds no nodes, otherwise the
                                    // trimmed text of every matched node in document order.
                                    private ArrayList<String> stringsFromXPath(String query, XMLDOMParser parser) {
                                        Node[] nodes = parser.nodesFromQuery(query);
                                        ArrayList<String> results = null;
                                        if (nodes != null) {
                                            results = new ArrayList<>();
                                            for (Node node: nodes) {
                                                results.add(node.getTextContent().trim());
                                            }
                                        }
                                        return results;
                                    }

                                    @Override
                                    public void run(URLResponse response, byte[] data, java.lang.Exception error) {
                                        // A transport error and an empty body are both reported to
                                        // the completion as failure and leave every cached value
                                        // unchanged.
                                        if (error != null) {
                                            App.getLog().d("Google Play - Store UpdatedSubscription error: %s", error.getLocalizedMessage());
                                            if (completionHandler != null) completionHandler.run(false);
                                        } else if (data == null) {
                                            App.getLog().d("Google Play - Store UpdatedSubscription error: No data");
                                            if (completionHandler != null) completionHandler.run(false);
                                        } else {
                                            String text = StringUtils.stringWithData(data, "UTF-8");
                                            App.getLog().d("Google Play - Store UpdatedSubscription: %s", text);
                                            XMLDOMParser parser = new XMLDOMParser(data);
                                            // The reply is expected as a subscription element
                                            // whose state and message attributes, issues list and
                                            // userinfo categories drive the setters below.
                                            String state = parser.stringFromQuery("/subscription/@state");
                                            String message = parser.stringFromQuery("/subscription/@message");
                                            String issues = parser.stringFromQuery("/subscription/issues");
                                            ArrayList<String> issueList = null;

                                            // An issues element with no issue children becomes an
                                            // empty list, which grants no issue. That differs from
                                            // an absent element, which leaves the list null so the
                                            // subscription flag decides.
                                            if (issues != null) {
                                                issueList = stringsFromXPath("/subscription/issues/issue", parser);

                                                if (issueList == null) {
                                                    issueList = new ArrayList<String>();
                                                }
                                            }

                                            Dictionary userInfo = null;
                                            // User info is parsed only when a userinfo element
                                            // exists. Otherwise null is stored and user info is
                                            // cleared.
                                            if (parser.stringFromQuery("/subscription/userinfo") != null) {
                                                userInfo = parser.categoriesFromQuery("/subscription/userinfo/category");
                                            }

                                            // A missing state is reported as failure. A state
                                            // outside the three known values changes nothing and
                                            // calls no completion.
                                            if (state != null) {
                                                if (Arrays.asList("active", "inactive", "suspended").contains(state)) {
                                                    // Message, user info and issues are all replaced
                                                    // together, each persisted only if it changed,
                                                    // before the active flag is set from the state. Both
                                                    // inactive and suspended turn it off.
                                                    setActiveSubscriptionMessage(message);
                                                    setActiveUserInfo(userInfo);
                                                    setAllowedIssues(issueList);

                                                    switch (state) {
                                                        case "active":
                                                            setSubscriptionActive(true);
                                                            break;
                                                        case "inactive":
                                                        case "suspended":
                                                            setSubscriptionActive(false);
                                                            break;
                                                    }

                                                    if (completionHandler != null) completionHandler.run(true);
                                                }
                                            } else {
                                                App.getLog().d("Google Play - Store UpdatedSubscription error: Could not parse response");
                                                if (completionHandler != null)
                                                    completionHandler.run(false);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                    // Cleared as soon as the queries have been issued. Their replies, including
                    // the verify response, come later on their own callbacks.
                    updatingStoreStatus = false;
                }
            });
        }
    }

    /**
     * Only OK results with a purchase list are processed, and they are marked as coming from a
     * billing flow. Cancellations and other codes are logged only, and a disconnect marks the
     * store unavailable.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            processPurchases(true, purchases, null);
        } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            // Billing service connection was lost
            App.getLog().d("Google Play - Store unavailable for purchase updates");
            storeAvailable = false;
            updatingStoreStatus = false;
        } else {
            App.getLog().d("Google Play - failed to update purchases (%d)", responseCode);
        }
    }

    /**
     * fromLocal is true for results of a billing flow and false for query results. type is null
     * for flow results, so those add tokens without clearing the ones already held.
     */
    private void processPurchases(boolean fromLocal, List<Purchase> purchases, String type) {
        StringBuilder validatedSkus = new StringBuilder();
        List<Purchase> validatedPurchases = new ArrayList<>();

        // A SUBS query returns every owned subscription, so the token map is rebuilt from it and
        // tokens of lapsed subscriptions drop out.
        if (BillingClient.SkuType.SUBS.equals(type)) {
            activeSubscriptionSkuTokens.clear();
        }

        for (Purchase purchase : purchases) {
            // A purchase can cover several SKUs. They are joined with ':' for logs and for the
            // validated list, for example "a:b".
            String skus = String.join(":", purchase.getSkus());
            switch (purchase.getPurchaseState()) {
                case Purchase.PurchaseState.PURCHASED:
                    if (verifyPurchase(purchase)) {
                        if (validatedSkus.length() != 0) {
                            validatedSkus.append(':');
                        }
                        validatedSkus.append(skus);

                        // New purchases are acknowledged here. Play Billing refunds purchases that
                        // stay unacknowledged, and the outcome is only logged.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        App.getLog().d("Google Play - %s purchase was acknowledged", skus);
                                    } else {
                                        App.getLog().d("Google Play - Failed to acknowledge purchase %s", skus);
                                    }
                                }
                            });
                        }

                        // Tokens are kept only for configured subscription SKUs. One-off products
                        // do not take part in the upgrade and downgrade logic in buy.
                        for (String sku : purchase.getSkus()) {
                            if (subscriptionSkus.contains(sku)) {
                                activeSubscriptionSkuTokens.put(sku, purchase.getPurchaseToken());
                            }
                        }
                        validatedPurchases.add(purchase);
                    } else {
                        App.getLog().d("Google Play - %s purchase is invalid", skus);
                    }
                    break;
                // Pending and unspecified purchases are only logged. They get no token, no
                // acknowledgement and no broadcast.
                case Purchase.PurchaseState.PENDING:
                    App.getLog().d("Google Play - %s purchase is in pending state", skus);
                    break;
                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                    App.getLog().d("Google Play - %s purchase is in unspecified state", skus);
                    break;
            }
        }

        // Broadcasts for new flow purchases wait until the status update has verified them with
        // the server, and the success flag is ignored. If an update is already running or the
        // store is unavailable, the callback never runs and no broadcast is sent.
        if (fromLocal && !validatedPurchases.isEmpty()) {
            updateStoreStatus(success -> {
                for (Purchase purchase : validatedPurchases) {
                    for (String sku: purchase.getSkus()) {
                        broadcastAuthorisationUpdated(subscriptionSkus.contains(sku) ? ChangeType.subscribe : ChangeType.purchase, sku, purchase.getOrderId());
                    }
                }
            });
        }
        App.getLog().d("Google Play - validated skus %s", validatedSkus.toString());
    }

    /**
     * The SUBS and INAPP queries run independently and may answer in either order. Each answer
     * goes through processPurchases as a non-flow result.
     */
    private void queryPurchases() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    processPurchases(false, purchases, BillingClient.SkuType.SUBS);
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                    // Billing service connection was lost
                    App.getLog().d("Google Play - Store unavailable for SUBS queryPurchases");
                    storeAvailable = false;
                    updatingStoreStatus = false;
                } else {
                    App.getLog().d("Google Play - failed to query subscription purchases (%d)", billingResult.getResponseCode());
                }
            }
        });

        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    processPurchases(false, purchases, BillingClient.SkuType.INAPP);
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                    // Billing service connection was lost
                    App.getLog().d("Google Play - Store unavailable for INAPP queryPurchases");
                    storeAvailable = false;
                    updatingStoreStatus = false;
                } else {
                    App.getLog().d("Google Play - failed to query single issue purchases (%d)", billingResult.getResponseCode());
                }
            }
        });
    }

    /**
     * Queries SUBS history first and INAPP only if that succeeded, so one completion covers both.
     * An access broadcast follows the INAPP answer whatever its outcome, but a SUBS failure skips
     * it.
     */
    private void queryPurchaseHistory(final IRunnableWith<Boolean> completionHandler) {
        queryPurchaseHistory(BillingClient.SkuType.SUBS, new IRunnableWith<Boolean>() {
            @Override
            public void run(Boolean subsSucceeded) {
                if (subsSucceeded) {
                    queryPurchaseHistory(BillingClient.SkuType.INAPP, new IRunnableWith<Boolean>() {
                        @Override
                        public void run(Boolean inappSucceeded) {
                            if (inappSucceeded) {
                                App.getLog().d("Google Play - updated purchase history: %s", purchaseHistory.keySet().toString());
                                completionHandler.run(true);
                            } else {
                                completionHandler.run(false);
                            }
                            broadcastAuthorisationUpdated(ChangeType.access, null, null);
                        }
                    });
                } else {
                    completionHandler.run(false);
                }
            }
        });
    }

    /**
     * Merges each record into purchaseHistory under every SKU it covers. A null list counts as
     * success with nothing to add.
     */
    private void queryPurchaseHistory(final String type, final IRunnableWith<Boolean> completionHandler) {
        billingClient.queryPurchaseHistoryAsync(type, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecords) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (purchaseHistoryRecords != null) {
                        for (PurchaseHistoryRecord record : purchaseHistoryRecords) {
                            for (String sku : record.getSkus()) {
                                purchaseHistory.put(sku, record);
                            }
                        }
                    }
                    completionHandler.run(true);
                } else {
                    App.getLog().d("Google Play - failed to update %s purchase history (%d)", type, billingResult.getResponseCode());
                    completionHandler.run(false);
                }
            }
        });
    }

    /**
     * Runs on the worker thread. executeServiceRequest reconnects first if the store is down, and
     * an empty set makes no query. The SKUs are queried as INAPP products, and a failed query
     * leaves the cache as it was.
     */
    private void queryProductSkus(final Set<String> productIdentifiers) {
        executeServiceRequest(() -> {
            List<String> skuList = new ArrayList<>(productIdentifiers);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

            if (!skuList.isEmpty()) {
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                billingClient.querySkuDetailsAsync(params.build(),
                        (billingResult, skuDetailsList) -> {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                                StringBuilder results = new StringBuilder("Google Play - Updated details for ");
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    productCache.put(skuDetails.getSku(), skuDetails);
                                    results.append(skuDetails.getSku()); results.append("; ");
                                }
                                App.getLog().d(results.toString());
                            }
                        }
                );
            }
        });
    }

    /**
     * Subscription details go into productCache too, so buy can find them, and into
     * availableSubscriptions, so subscribe accepts them. The contains check limits the latter to
     * configured SKUs.
     */
    private void querySubscriptionSkus() {
        if (!subscriptionSkus.isEmpty()) {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(subscriptionSkus).setType(BillingClient.SkuType.SUBS);
            billingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    String sku = skuDetails.getSku();
                                    productCache.put(sku, skuDetails);
                                    if (subscriptionSkus.contains(sku)) {
                                        App.getLog().d("Google Play - Updated details for " + sku);
                                        availableSubscriptions.put(sku, skuDetails);
                                    }
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * The runnable runs only when setup reports OK. Any other setup result leaves storeAvailable
     * as it was and drops the runnable.
     */
    private void startBillingClient(final Runnable runnable) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    App.getLog().d("Google Play - Store ready");
                    storeAvailable = true;
                    runnable.run();
                }
            }

            // The store flag and the update guard are both cleared, so the next
            // executeServiceRequest reconnects and the next status update is not blocked.
            @Override
            public void onBillingServiceDisconnected() {
                App.getLog().d("Google Play - Store unavailable");
                storeAvailable = false;
                updatingStoreStatus = false;
            }
        });
    }

    /**
     * Runs the request at once while connected. Otherwise it reconnects first and runs the request
     * only if setup succeeds, so a failed setup drops it.
     */
    private void executeServiceRequest(final Runnable runnable) {
        if (storeAvailable) {
            runnable.run();
        } else {
            startBillingClient(runnable);
        }
    }

    private boolean verifyPurchase(final Purchase purchase) {
        return true;
    }

    // Helpers

    protected static void broadcastAuthorisationUpdated(ChangeType changeType, String identifier, Serializable extra) {
        // Receivers identify the source by the "googleplay" provider name and the change type. The
        // identifier and extra keys are present only when their values are not null.
        Bundle data = new Bundle();
        data.putString("provider", StoreName);
        data.putSerializable("type", changeType);
        if (identifier != null) {
            data.putString("identifier", identifier);
        }
        if (extra != null) {
            data.putSerializable("extra", extra);
        }

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(App.getContext());
        AppBroadcastReceiver.sendBroadcast(manager, AppBroadcastReceiver.Action.AuthorisationUpdated, data);
    }

    /**
     * Read when each verify request body is built, so changes apply to the next status update.
     */
    public String getDefaultParams() {
        return defaultParams;
    }

    @Override
    public void setDefaultParams(final String params) {
        defaultParams = params;
    }
}
