// Stand-in for the Play billing library: the Play Store's billing service can't be had here. It answers
// unpaid (see BillingClient); only the members this app calls are here.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    /**
     * Only the SKU is held here; the real class is parsed from the store's JSON and also carries
     * price, title and type.
     */
    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
