// Stand-in for the Play billing library: the Play Store's billing service can't be had here. It answers
// unpaid (see BillingClient); only the members this app calls are here.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku;
    boolean acknowledged;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    /**
     * The subscription ids start with "vip_"; anything else is a one-time product.
     */
    String getSkuType() {
        return sku.startsWith("vip_") ? "subs" : "inapp";
    }

    /**
     * This is always PURCHASED here; a real purchase can also be PENDING once pending purchases
     * are enabled.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return "token-" + sku;
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchases;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            this.billingResult = billingResult;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
