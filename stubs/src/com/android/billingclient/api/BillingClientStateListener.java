// Stand-in for Google Play Billing Library 4 (com.android.billingclient:billing), which no registry
// here serves: see BillingClient.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
