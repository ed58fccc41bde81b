// Stand-in for the Play billing library: the Play Store's billing service can't be had here. It answers
// unpaid (see BillingClient); only the members this app calls are here.
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
