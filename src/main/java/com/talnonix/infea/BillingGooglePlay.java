/*
 * Runs Google Play in-app purchases for one or more SKUs and reports each step to a server. Both
 * public launch methods reach the private one. It stores the activity, builds a fresh
 * BillingClient, connects, queries SKU details and, for each SKU found, starts the billing flow.
 * Results from that flow and from onPurchasesUpdated go to completionPurchase. For each purchase a
 * worker thread posts the state through MainActivity.performPostCall and consumes the purchase
 * only when the server answers 0. Set purchaseDetail and purchaseUrl before launch, because
 * sendPurchaseStatus reads them.
 */
package com.talnonix.infea;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingGooglePlay implements PurchasesUpdatedListener {
    private String TAG = "BillingGooglePlay";
    private MainActivity appActivity = null;
    private BillingClient billingClient = null;
    /**
     * Maps each requested SKU to its caller-supplied detail text. It is replaced on every launch
     * and read later by completionPurchase and sendPurchaseStatus.
     */
    private HashMap<String, String> skuDetails = null;
    /**
     * Used as a String.format pattern whose single argument is the numeric purchase state (1, 2 or
     * 3).
     */
    public String purchaseDetail = "";
    public String purchaseUrl = "";

    private BillingGooglePlayListener listener = null;

    public interface BillingGooglePlayListener {
        void onCompletionPurchase(String sku);
        void onRejectedPurchase(String sku, String detail);
    }

    public BillingGooglePlay(BillingGooglePlayListener listener) {
        this.listener = listener;
    }

    public void launch(MainActivity activity, String sku, String detail) {
        HashMap<String, String> skuDetails = new HashMap<String, String>();
        skuDetails.put(sku, detail);
        launch(activity, skuDetails);
    }

    public void launch(MainActivity activity, HashMap<String, String> skuDetails) {
        // The field is assigned before the null check, so a null map also clears the SKUs of an
        // earlier launch.
        this.skuDetails = skuDetails;
        // With a null or empty map nothing is launched and the listener is never called.
        if(skuDetails == null) return;
        if(skuDetails.size() == 0) return;

        List<String> skuList = new ArrayList<>();
        for(String sku: skuDetails.keySet()) {
            skuList.add(sku);
        }
        launch(activity, skuList);

    }

    private void launch(MainActivity activity, List<String> skuList) {
        appActivity = activity;
        // A new client is built on every launch, with this object as its purchases listener, so
        // finished flows arrive in onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    // Only one-time in-app products are queried; subscription SKUs are not
                    // returned.
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                                // A copy whose entries are removed as SKUs come back; whatever
                                // remains after the loop was not found by Play.
                                HashMap<String, String> clone = new HashMap<>(skuDetails);
                                for (SkuDetails skuDetails: skuDetailsList) {
                                    final String sku = skuDetails.getSku();
                                    // State 1 is reported on its own thread, and the billing flow
                                    // starts without waiting for the server's answer.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendPurchaseStatus(sku, 1);
                                        }
                                    }).start();
                                    BillingFlowParams parameters = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetails).build();
                                    final BillingResult billingResult_ =
                                            billingClient.launchBillingFlow(activity, parameters);
                                    // Passes the already-owned in-app purchases together with the
                                    // launch result. When the flow started OK, the purchases owned
                                    // so far are consumed at once, before the user finishes the
                                    // new flow.
                                    Purchase.PurchasesResult purchasesList_ =
                                            billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                                    completionPurchase(billingResult_, purchasesList_.getPurchasesList());

                                    clone.remove(sku);
                                }
                                if(listener != null) {
                                    // На кои sku не съществуват
                                    for (String sku: clone.keySet()) {
                                        listener.onRejectedPurchase(sku, clone.get(sku));
                                    }
                                }
                            } else {
                                // When the query fails or returns no list, every requested SKU is
                                // rejected. The detail is null for any SKU no longer in the
                                // current map.
                                if(listener != null) {
                                    for (String sku: skuList) {
                                        if(skuDetails.containsKey(sku)) {
                                            listener.onRejectedPurchase(sku, skuDetails.get(sku));
                                        } else {
                                            listener.onRejectedPurchase(sku, null);
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // A disconnection is only logged; the client does not reconnect.
                Log.d(TAG, "onBillingServiceDisconnected");
            }
        });

    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        completionPurchase(billingResult, purchases);
    }

    /**
     * The consume and acknowledge results are ignored; success is reported to the listener when
     * the request is made, not when these callbacks arrive.
     */
    final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult billingResult, String outToken) {
        }
    };

    AcknowledgePurchaseResponseListener onAcknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

        }
    };

    /**
     * OK and ITEM_ALREADY_OWNED with a non-null list both consume every purchase. USER_CANCELED
     * rejects every SKU of the current launch, so cancelling a two-SKU launch gives two
     * onRejectedPurchase calls. Any other code is ignored.
     */
    private void completionPurchase(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();

        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                consumePurchase(purchase);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED && purchases != null) {
            for (Purchase purchase : purchases) {
                consumePurchase(purchase);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            if(listener != null) {
                for (String sku: skuDetails.keySet()) {
                    listener.onRejectedPurchase(sku, skuDetails.get(sku));
                }
            }
        }
    }

    private void acknowledgePurchase(Purchase purchase) {
        // Only purchased, not yet acknowledged purchases are handled. State 3 is reported first,
        // and the purchase is acknowledged only on a server result of 0.
        if ((purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) && !purchase.isAcknowledged()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String sku = purchase.getSku();
                    if (sendPurchaseStatus(sku, 3) == 0) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, onAcknowledgeListener);

                        if(listener != null) {
                            listener.onCompletionPurchase(sku);
                        }
                    }
                }
            }).start();
        }
    }

    private void consumePurchase(Purchase purchase) {
        // Each purchase gets its own thread, so the blocking POST stays off the billing callback.
        // The purchase is consumed and reported as complete only when the server returns 0.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String sku = purchase.getSku();

                if (sendPurchaseStatus(sku, 2) == 0) {
                    String purchaseToken = purchase.getPurchaseToken();
                    ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                    billingClient.consumeAsync(consumeParams, onConsumeListener);
                    if (listener != null) {
                        listener.onCompletionPurchase(sku);
                    }
                }
            }
        }).start();
    }

    // Reports the purchase state to the server; a result of 0 means success.
    private int sendPurchaseStatus(String sku, int state) {
        // Result codes: the server's own "result" value, 1 when the response is null or empty, and
        // 3 when the body is not JSON or has no integer "result". Local failures therefore cannot
        // be told apart from a server result of 1 or 3.
        int callCount = 0;

        HashMap<String, String> postDataParams = new HashMap<>();
        // With consumePurchase, for example, the state 2 is put into purchaseDetail's format slot.
        postDataParams.put("purchase", String.format(purchaseDetail, state));
        postDataParams.put("sku", sku);
        if(skuDetails.containsKey(sku)) {
            postDataParams.put("detail", skuDetails.get(sku));
        }

        // Runs on the calling thread and needs appActivity, which only the private launch sets.
        String output = appActivity.performPostCall(purchaseUrl, postDataParams);
        if (output != null && output.isEmpty() == false) {
            try {
                JSONObject json = new JSONObject(output);
                int result = json.getInt("result");
                callCount = result;
            } catch (JSONException e) {
                e.printStackTrace();
                callCount = 3;
            }
        } else {
            callCount = 1;
        }
        return callCount;
    }
}
