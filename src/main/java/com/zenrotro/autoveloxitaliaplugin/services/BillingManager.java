/*
 * Gives worker threads blocking calls to the Play billing client. Every client call runs on the
 * main thread through the main executor, while the calling thread waits on a CountDownLatch for up
 * to 30 seconds. connectBlocking must come first: it builds and starts the client, and the
 * setup-finished or disconnected callback stores a BillingResult and releases the latch.
 * hasActiveSubscription then queries subscription purchases on the main thread and passes the
 * answer back through a one-element array. endConnectionAsync closes a ready client.
 */
package com.zenrotro.autoveloxitaliaplugin.services;

import android.content.Context;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Blocking wrapper around the billing client; client calls are posted to the main thread.
 */
public class BillingManager implements BillingClientStateListener, PurchasesUpdatedListener {

    /**
     * Stays null until connectClient runs on the main thread.
     */
    private BillingClient billingClient;
    private final Context context;
    private final Executor executor;

    /**
     * Starts as ERROR, so a connectBlocking that times out before any callback reports failure.
     */
    private BillingResult billingResult;
    /**
     * Null before the first connect attempt; the callbacks skip countDown while it is null.
     */
    private CountDownLatch connectLatch;

    public BillingManager(Context context) {
        this.context = context.getApplicationContext();
        this.connectLatch = null;
        // Posting to the main executor keeps every client call on the main thread, matching the
        // @MainThread callbacks.
        this.executor = ContextCompat.getMainExecutor(this.context);
        BillingResult.Builder builder = BillingResult.newBuilder();
        builder.setResponseCode(BillingClient.BillingResponseCode.ERROR);
        billingResult = builder.build();
    }

    private void endConnection() {
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
    }

    @MainThread
    private void querySubscriptionPurchase(boolean[] result, String sku) {
        if (billingClient == null || !billingClient.isReady()) {
            result[0] = false;
        }
        // queryPurchases returns its result directly, so the lookup finishes inside this
        // main-thread task.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if (purchasesResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            result[0] = false;
        }
        final List<Purchase> purchaseList = purchasesResult.getPurchasesList();
        if (purchaseList != null) {
            for (Purchase purchase : purchaseList) {
                if (sku.equals(purchase.getSku()) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    result[0] = true;
                }
            }
        }
    }

    @MainThread
    private void connectClient() {
        BillingClient.Builder builder = BillingClient.newBuilder(context);
        builder.setListener(this);
        // The billing library requires enablePendingPurchases before build().
        builder.enablePendingPurchases();
        billingClient = builder.build();
        billingClient.startConnection(this);
    }

    public void endConnectionAsync() {
        executor.execute(this::endConnection);
    }

    /**
     * Stays empty because this class never launches a purchase flow.
     */
    @MainThread
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // we get here only if there's a purchasing flow
    }

    @MainThread
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // The result is stored before countDown, and the latch's happens-before ordering lets the
        // thread waiting in connectBlocking read it.
        this.billingResult = billingResult;
        if (connectLatch != null) {
            connectLatch.countDown();
        }
    }

    @MainThread
    @Override
    public void onBillingServiceDisconnected() {
        // Replaces any stored OK with ERROR, so a connect that ends in a disconnect reports
        // failure.
        BillingResult.Builder builder = BillingResult.newBuilder();
        builder.setResponseCode(BillingClient.BillingResponseCode.ERROR);
        billingResult = builder.build();
        if (connectLatch != null) {
            connectLatch.countDown();
        }
    }

    @WorkerThread
    public boolean hasActiveSubscription(String sku) {
        // An array because the lambda cannot assign a captured local.
        boolean result[] = new boolean[]{false};
        // lock for a bit
        CountDownLatch purchaseLatch = new CountDownLatch(1);
        executor.execute(() -> {
            querySubscriptionPurchase(result, sku);
            purchaseLatch.countDown();
        });
        try {
            // The timeout result and any interrupt are not acted on; either way the method returns
            // whatever result[0] holds, which is false if the query has not run.
            purchaseLatch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        return result[0];
    }

    public BillingResult connectBlocking() {
        // A fresh latch for each attempt, read by whichever callback arrives.
        connectLatch = new CountDownLatch(1);
        executor.execute(this::connectClient);
        try {
            connectLatch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        // On a timeout this returns the last stored result, initially ERROR.
        return billingResult;
    }
}
