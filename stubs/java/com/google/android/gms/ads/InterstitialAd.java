// Stand-in for the mobile ads SDK, which isn't served: no ad is ever loaded, so every path that asks
// for one runs and shows none. Only the members this app calls are here.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Never holds an ad: loadAd finds none, isLoaded stays false and show does nothing.
 */
public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * The listener is dropped, so onAdClosed never fires; a real interstitial calls it when a
     * shown ad is dismissed.
     */
    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
