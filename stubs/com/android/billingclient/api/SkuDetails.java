// Stand-in for com.android.billingclient.api.SkuDetails (Google Play Billing Library), which is not available here.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
