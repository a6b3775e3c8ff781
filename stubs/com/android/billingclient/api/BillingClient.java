// Stand-in for com.android.billingclient.api.BillingClient (Google Play Billing Library), which is not available here.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * An unpaid store: it connects, knows no product and holds no purchase. Only the *ForTest
 * methods below, called by a test, add products or paid purchases. All listeners are called
 * synchronously; the PurchasesUpdatedListener is never called (the flow ends at once).
 */
public class BillingClient {
    private static final Object LOCK = new Object();
    private static final Set<String> products = new LinkedHashSet<>();
    private static final Map<String, Purchase> purchases = new LinkedHashMap<>();
    private static final List<String> consumed = new ArrayList<>();

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    /** Answers OK with details for the requested SKUs that are known; the rest are left out. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        synchronized (LOCK) {
            if (SkuType.INAPP.equals(params.type)) {
                for (String sku : params.skus) {
                    if (products.contains(sku)) {
                        found.add(new SkuDetails(sku));
                    }
                }
            }
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    /** OK if the product is known and paid, USER_CANCELED if known and unpaid, else ITEM_UNAVAILABLE. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails == null ? null : params.skuDetails.getSku();
        synchronized (LOCK) {
            if (!products.contains(sku)) {
                return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
            }
            for (Purchase p : purchases.values()) {
                if (p.getSku().equals(sku)) {
                    return new BillingResult(BillingResponseCode.OK);
                }
            }
        }
        return new BillingResult(BillingResponseCode.USER_CANCELED);
    }

    /** The paid purchases not yet consumed. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (LOCK) {
            List<Purchase> list = SkuType.INAPP.equals(skuType)
                    ? new ArrayList<>(purchases.values()) : new ArrayList<Purchase>();
            return new Purchase.PurchasesResult(list);
        }
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        int code;
        synchronized (LOCK) {
            if (purchases.remove(params.purchaseToken) != null) {
                consumed.add(params.purchaseToken);
                code = BillingResponseCode.OK;
            } else {
                code = BillingResponseCode.ITEM_NOT_OWNED;
            }
        }
        listener.onConsumeResponse(new BillingResult(code), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            AcknowledgePurchaseResponseListener listener) {
        Purchase p;
        synchronized (LOCK) {
            p = purchases.get(params.purchaseToken);
        }
        if (p != null) {
            p.acknowledge();
        }
        listener.onAcknowledgePurchaseResponse(new BillingResult(
                p != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
    }

    /** For tests only: makes the store know an in-app product. */
    public static void addProductForTest(String sku) {
        synchronized (LOCK) {
            products.add(sku);
        }
    }

    /** For tests only: records a paid purchase of sku (the product must be added too); returns its token. */
    public static String payForTest(String sku) {
        String token = "token-" + UUID.randomUUID();
        synchronized (LOCK) {
            purchases.put(token, new Purchase(sku, token));
        }
        return token;
    }

    /** For tests only: the tokens consumed so far, in order (a copy). */
    public static List<String> consumedForTest() {
        synchronized (LOCK) {
            return new ArrayList<>(consumed);
        }
    }

    /** For tests only: forgets all products, purchases and consumed tokens. */
    public static void resetForTest() {
        synchronized (LOCK) {
            products.clear();
            purchases.clear();
            consumed.clear();
        }
    }
}
