/*
 * Wraps the Play Billing client for one activity. startBilling connects asynchronously. purchase
 * checks the connection and the product details cached in VipManager2, loading subscription
 * details first when needed, and launchBillingFlow finds the matching SkuDetails and opens the
 * purchase dialog. Results come back through onPurchasesUpdated, which acknowledges completed
 * purchases and forwards success, cancellation or failure to the PurchaseCallback. startBilling
 * must run before purchase, and anchorView and listener must be set before any result arrives.
 */
package com.prinetro.style_transfer.moudle.vip;

import android.app.Activity;
import android.view.View;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.google.android.material.snackbar.Snackbar;
import com.prinetro.style_transfer.analytics.EventLogger;

import java.util.List;

import photo.edit.style.transfer.R;

public class VipManager implements PurchasesUpdatedListener {
    /**
     * The view that failure snackbars attach to; it must be set before any purchase attempt
     * because every error path uses it.
     */
    public View anchorView;
    /**
     * Product found by the last launchBillingFlow; the success callbacks report this value rather
     * than anything read from the returned Purchase.
     */
    private SkuDetails selectedPurchase = null;
    private BillingClient billingClient;
    /**
     * Written by the connection callbacks: false until setup reports OK, and false again after a
     * disconnect.
     */
    private boolean connected;

    private Activity activity;
    public PurchaseCallback listener;

    private void launchBillingFlow(String productId, String tag) {
        // Asks whether subscriptions are supported; response code 0 is the billing library's OK.
        BillingResult billingResult = billingClient.isFeatureSupported("subscriptions");
        if (billingResult.getResponseCode() == 0) {
            // Cleared first so that a product from an earlier call is never launched or reported
            // when this id is not found. Subscriptions are searched before in-app products, and
            // the first matching SKU wins.
            selectedPurchase = null;
            if (VipManager2.subsPurchases != null) {
                for (SkuDetails p : VipManager2.subsPurchases) {
                    if (p.getSku().equals(productId)) {
                        selectedPurchase = p;
                        break;
                    }
                }
            }

            if (selectedPurchase == null && VipManager2.inAppPurchases != null) {
                for (SkuDetails p : VipManager2.inAppPurchases) {
                    if (p.getSku().equals(productId)) {
                        selectedPurchase = p;
                        break;
                    }
                }
            }

            if (selectedPurchase != null) {
                BillingFlowParams.Builder params = BillingFlowParams.newBuilder();
                params.setSkuDetails(selectedPurchase);
                BillingFlowParams flowParams = params.build();
                billingClient.launchBillingFlow(activity, flowParams);
            } else {
                Snackbar.make(anchorView, R.string.purchase_fail, Snackbar.LENGTH_LONG).show();
            }
        } else {
            Snackbar.make(anchorView, R.string.sub_not_supported, Snackbar.LENGTH_LONG).show();
            EventLogger.logEvent(activity.getApplicationContext(), "error_vip_not_suppored");
        }
    }

    public void startBilling(final Activity activity) {
        // Each call builds a new client and resets connected, so purchases fail with
        // error_ServiceConnected until onBillingSetupFinished reports OK.
        this.activity = activity;
        connected = false;
        BillingClient.Builder clientBuilder = BillingClient.newBuilder(activity);
        // The billing library requires pending purchases to be enabled before build.
        clientBuilder.enablePendingPurchases();
        clientBuilder.setListener(this);
        billingClient = clientBuilder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  0) {
                    connected = true;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                connected = false;
            }
        });
    }

    public void purchase(final String productId, final String tag) {
        if (connected) {
            // With both product lists cached, the flow starts at once; otherwise only ids listed
            // in VipManager2.subscriptionIds can be loaded on demand.
            if (billingClient != null && VipManager2.subsPurchases != null && VipManager2.inAppPurchases != null) {
                launchBillingFlow(productId, tag);
            } else {
                // Product details are not loaded yet: load them first for known ids
                for (String pid : VipManager2.subscriptionIds) {
                    if (pid.equals(productId)) {
                        // showLoading blocks the screen until the query callback calls
                        // hideLoading, whether or not the query succeeded.
                        listener.showLoading();
                        VipManager2.querySubscriptions(billingClient, new VipManager2.QueryCallback() {
                            @Override
                            public void onResult(BillingResult billingResult, List<SkuDetails> purchasesList) {
                                listener.hideLoading();
                                if (billingResult.getResponseCode() == 0) {
                                    // Repeats the lookup in launchBillingFlow, which shows
                                    // purchase_fail if the id is still not among the cached lists.
                                    launchBillingFlow(productId, tag);
                                } else {
                                    Snackbar.make(anchorView, R.string.purchase_fail, Snackbar.LENGTH_LONG).show();
                                    EventLogger.logEvent(activity.getApplicationContext(), "error_BillingClient_Not_OK");
                                }
                            }
                        });
                        // Returns after the first matching id so the query runs at most once;
                        // leaving the loop means the id is unknown.
                        return;
                    }
                }
                Snackbar.make(anchorView, R.string.purchase_fail, Snackbar.LENGTH_LONG).show();
                EventLogger.logEvent(activity.getApplicationContext(), "error_BILLING_CLIENT_IS_NULL");
            }
        } else {
            Snackbar.make(anchorView, R.string.purchase_fail, Snackbar.LENGTH_LONG).show();
            EventLogger.logEvent(activity.getApplicationContext(), "error_ServiceConnected");
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Code 0 is OK; an OK result with a null list falls through to the failure snackbar at the
        // end.
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == 1) {
            if (listener != null) {
                listener.cancel();
            }
        } else if(billingResult.getResponseCode() == 7){
            if (listener != null) {
                listener.onPurchaseSuccess(selectedPurchase);
            }
        }else {
            Snackbar.make(anchorView, R.string.purchase_fail, Snackbar.LENGTH_LONG).show();
        }
    }

    private void handlePurchase(final Purchase purchase) {
        // State 1 is PURCHASED; purchases in any other state report nothing.
        if (purchase.getPurchaseState() == 1) {
            // Unacknowledged purchases are acknowledged, but success is reported at once,
            // independent of the acknowledgement response.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams.Builder acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder();
                acknowledgePurchaseParams.setPurchaseToken(purchase.getPurchaseToken());

                billingClient.acknowledgePurchase(acknowledgePurchaseParams.build(), new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // the acknowledgement result is not used
                    }
                });
            }

            // Runs once for each purchased entry in the update list.
            if (listener != null) {
                listener.onPurchaseSuccess(selectedPurchase);
            }
        } else {
            purchase.getPurchaseState();
        }
    }

    /**
     * Implemented by the screen: showLoading and hideLoading bracket the on-demand product query,
     * cancel follows a user cancellation, and onPurchaseSuccess follows a completed or
     * already-owned purchase.
     */
    public interface PurchaseCallback {
        void onPurchaseSuccess(SkuDetails purchase);
        boolean hideLoading();
        boolean showLoading();
        void cancel();
    }
}
