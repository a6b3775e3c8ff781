// Stand-in for com.android.billingclient.api.BillingClientStateListener (Google Play Billing Library), which is not available here.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
