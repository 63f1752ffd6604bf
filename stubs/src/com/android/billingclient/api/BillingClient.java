// Stand-in for Google Play Billing Library 4 (com.android.billingclient:billing), which no registry
// here serves. It is a Play account that has bought nothing and a store with nothing on sale: it
// connects, answers every query with no purchases and no products, and a purchase flow ends
// cancelled. Only a test's own call (addTestPurchase) adds a purchase. Callbacks run on the main
// looper, as the library's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    // The device's Play account: purchase token -> [sku type, purchase].
    private static final Map<String, Object[]> owned = new ConcurrentHashMap<>();
    private static final List<BillingClient> connected = new CopyOnWriteArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * This builds without a listener or enablePendingPurchases, where the library's build
         * throws for either.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Test hook: the user buys sku ("subs" or "inapp" type) and pays. Every connected client's
     * listener hears of the purchase, and the account's queries list it from now on.
     */
    public static Purchase addTestPurchase(String skuType, String sku) {
        try {
            String token = UUID.randomUUID().toString();
            JSONObject json = new JSONObject().put("orderId", "GPA.test-" + token).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("purchaseToken", token).put("acknowledged", false);
            Purchase purchase = new Purchase(json.toString(), "");
            owned.put(token, new Object[]{skuType, purchase});
            for (BillingClient client : connected)
                if (client.listener != null)
                    client.main.post(() -> client.listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase)));
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Test hook: the account owns nothing again. */
    public static void clearTestPurchases() {
        owned.clear();
        connected.clear();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        if (!connected.contains(this))
            connected.add(this);
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    /** Nothing is on sale, so the purchase screen closes at once, cancelled. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The library returns OK once its screen opens and tells the listener of the cancel; here
        // only this return value says so, and the listener hears nothing.
        return new BillingResult(BillingResponseCode.USER_CANCELED);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        Object[] entry = owned.get(params.purchaseToken);
        try {
            if (entry != null)
                entry[1] = new Purchase(new JSONObject(((Purchase) entry[1]).getOriginalJson()).put("acknowledged", true).toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        main.post(() -> ackListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>();
        for (Object[] entry : owned.values())
            if (entry[0].equals(skuType))
                purchases.add((Purchase) entry[1]);
        main.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
    }

    /**
     * Every owned purchase of the type gives a record, where the library gives only the latest per
     * product.
     */
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        try {
            for (Object[] entry : owned.values())
                if (entry[0].equals(skuType)) {
                    JSONObject json = new JSONObject(((Purchase) entry[1]).getOriginalJson());
                    records.add(new PurchaseHistoryRecord(new JSONObject().put("productId", json.get("productId"))
                            .put("purchaseToken", json.get("purchaseToken")).put("purchaseTime", json.get("purchaseTime"))
                            .put("quantity", 1).toString(), ""));
                }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        main.post(() -> responseListener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), records));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        main.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>()));
    }
}
