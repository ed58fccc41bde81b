// Stand-in for the Play billing library: the Play Store's billing service can't be had here. It answers
// unpaid (see BillingClient); only the members this app calls are here.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Answers as a store account that has bought nothing: setup OK, no purchases, details for every
 * SKU asked, and a purchase flow that the user cancels. Answers come on the main thread, as the
 * real client's do. Only a test's own call to addTestPurchase makes it report a purchase.
 */
public class BillingClient {
    static final int OK = 0;
    static final int USER_CANCELED = 1;

    private static final List<Purchase> testPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * For tests only: the account owns this SKU from now on, and buying it succeeds.
     */
    public static void addTestPurchase(String sku) {
        testPurchases.add(new Purchase(sku));
    }

    public static void clearTestPurchases() {
        testPurchases.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Only a successful setup is ever reported and onBillingServiceDisconnected is never called,
     * whereas the real client calls it when the store connection drops.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(OK));
            }
        });
    }

    /**
     * The feature argument is ignored and OK always comes back; the real client answers
     * FEATURE_NOT_SUPPORTED for features the device's store lacks.
     */
    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : testPurchases) {
            if (purchase.getSkuType().equals(skuType)) {
                owned.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(OK), owned);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(new BillingResult(OK), details);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSkuDetails().getSku();
        for (final Purchase purchase : testPurchases) {
            if (purchase.getSku().equals(sku)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPurchasesUpdated(new BillingResult(OK), Collections.singletonList(purchase));
                    }
                });
                return new BillingResult(OK);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(new BillingResult(USER_CANCELED), null);
            }
        });
        return new BillingResult(OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        for (Purchase purchase : testPurchases) {
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                purchase.acknowledged = true;
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(new BillingResult(OK));
            }
        });
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This builds without a listener and without enablePendingPurchases; the real builder
         * throws IllegalArgumentException when either is missing.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
