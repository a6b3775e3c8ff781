// Stand-in for com.android.billingclient.api.BillingResult (Google Play Billing Library), which is not available here.
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
