/*
 * Stand-in for Google Play Billing 3.x, which no registry here serves: only the members the app
 * calls. It owns no purchase and answers unpaid; see BillingClient.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects at once, answering on the main thread as the store does. The store account is shared by
 * every client and holds no purchase; only a test's own call adds one.
 */
public class BillingClient {
    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ERROR = 6;
    }

    public @interface SkuType {
        String SUBS = "subs";
    }

    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean subscriptionsSupported = true;
    private static boolean storeAvailable = true;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: the account now owns a purchased, unacknowledged subscription. */
    public static void addPurchaseForTest(String sku) {
        owned.add(new Purchase(sku, "token" + owned.size()));
    }

    /** For tests only: the store's answer to the subscriptions feature. */
    public static void setSubscriptionsSupportedForTest(boolean supported) {
        subscriptionsSupported = supported;
    }

    /** For tests only: whether the store can be reached at setup. */
    public static void setStoreAvailableForTest(boolean available) {
        storeAvailable = available;
    }

    /** For tests only: a reachable store, an empty account that supports subscriptions. */
    public static void resetForTest() {
        owned.clear();
        subscriptionsSupported = true;
        storeAvailable = true;
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    private static List<Purchase> ownedOf(String sku) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (sku == null || purchase.getSku().equals(sku)) {
                list.add(purchase);
            }
        }
        return list;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.post(() -> {
            ready = storeAvailable;
            stateListener.onBillingSetupFinished(
                    result(ready ? BillingResponseCode.OK : BillingResponseCode.BILLING_UNAVAILABLE));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        boolean supported = "subscriptions".equals(feature) && subscriptionsSupported;
        return result(supported ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = SkuType.SUBS.equals(skuType) ? ownedOf(null) : new ArrayList<>();
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), list);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skusList) {
            list.add(new SkuDetails(sku));
        }
        mainHandler.post(() -> detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK), list));
    }

    /** The flow ends with what the account owns of that product, or as cancelled when nothing. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> bought = ownedOf(params.skuDetails.getSku());
        mainHandler.post(() -> listener.onPurchasesUpdated(
                result(bought.isEmpty() ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK),
                bought.isEmpty() ? null : bought));
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
            }
        }
        mainHandler.post(() -> ackListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
    }
}
