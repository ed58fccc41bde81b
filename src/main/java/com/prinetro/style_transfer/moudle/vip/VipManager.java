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
    public View anchorView;
    private SkuDetails selectedPurchase = null;
    private BillingClient billingClient;
    private boolean connected;

    private Activity activity;
    public PurchaseCallback listener;

    private void launchBillingFlow(String productId, String tag) {
        BillingResult billingResult = billingClient.isFeatureSupported("subscriptions");
        if (billingResult.a() == 0) {
            selectedPurchase = null;
            if (VipStore.subsPurchases != null) {
                for (SkuDetails p : VipStore.subsPurchases) {
                    if (p.a().equals(productId)) {
                        selectedPurchase = p;
                        break;
                    }
                }
            }

            if (selectedPurchase == null && VipStore.inAppPurchases != null) {
                for (SkuDetails p : VipStore.inAppPurchases) {
                    if (p.a().equals(productId)) {
                        selectedPurchase = p;
                        break;
                    }
                }
            }

            if (selectedPurchase != null) {
                BillingFlowParams.Builder params = BillingFlowParams.j();
                params.setSkuDetails(selectedPurchase);
                BillingFlowParams flowParams = params.a();
                billingClient.launchBillingFlow(activity, flowParams);
            } else {
                Snackbar.make(anchorView, R.string.purchase_fail, Snackbar.LENGTH_LONG).j();
            }
        } else {
            Snackbar.make(anchorView, R.string.sub_not_supported, Snackbar.LENGTH_LONG).j();
            EventLogger.logEvent(activity.getApplicationContext(), "error_vip_not_suppored");
        }
    }

    public void startBilling(final Activity activity) {
        this.activity = activity;
        connected = false;
        BillingClient.Builder clientBuilder = BillingClient.newBuilder(activity);
        clientBuilder.b();
        clientBuilder.setListener(this);
        billingClient = clientBuilder.a();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.a() ==  0) {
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
            if (billingClient != null && VipStore.subsPurchases != null && VipStore.inAppPurchases != null) {
                launchBillingFlow(productId, tag);
            } else {
                // Product details are not loaded yet: load them first for known ids
                for (String pid : VipStore.subscriptionIds) {
                    if (pid.equals(productId)) {
                        listener.showLoading();
                        VipStore.querySubscriptions(billingClient, new VipStore.QueryCallback() {
                            @Override
                            public void onResult(BillingResult billingResult, List<SkuDetails> purchasesList) {
                                listener.hideLoading();
                                if (billingResult.a() == 0) {
                                    launchBillingFlow(productId, tag);
                                } else {
                                    Snackbar.make(anchorView, R.string.purchase_fail, Snackbar.LENGTH_LONG).j();
                                    EventLogger.logEvent(activity.getApplicationContext(), "error_BillingClient_Not_OK");
                                }
                            }
                        });
                        return;
                    }
                }
                Snackbar.make(anchorView, R.string.purchase_fail, Snackbar.LENGTH_LONG).j();
                EventLogger.logEvent(activity.getApplicationContext(), "error_BILLING_CLIENT_IS_NULL");
            }
        } else {
            Snackbar.make(anchorView, R.string.purchase_fail, Snackbar.LENGTH_LONG).j();
            EventLogger.logEvent(activity.getApplicationContext(), "error_ServiceConnected");
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.a() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.a() == 1) {
            if (listener != null) {
                listener.cancel();
            }
        } else if(billingResult.a() == 7){
            if (listener != null) {
                listener.onPurchaseSuccess(selectedPurchase);
            }
        }else {
            Snackbar.make(anchorView, R.string.purchase_fail, Snackbar.LENGTH_LONG).j();
        }
    }

    private void handlePurchase(final Purchase purchase) {
        if (purchase.b() == 1) {
            if (!purchase.e()) {
                AcknowledgePurchaseParams.Builder acknowledgePurchaseParams = AcknowledgePurchaseParams.c();
                acknowledgePurchaseParams.a(purchase.c());

                billingClient.acknowledgePurchase(acknowledgePurchaseParams.a(), new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // the acknowledgement result is not used
                    }
                });
            }

            if (listener != null) {
                listener.onPurchaseSuccess(selectedPurchase);
            }
        } else {
            purchase.b();
        }
    }

    public interface PurchaseCallback {
        void onPurchaseSuccess(SkuDetails purchase);
        boolean hideLoading();
        boolean showLoading();
        void cancel();
    }
}
