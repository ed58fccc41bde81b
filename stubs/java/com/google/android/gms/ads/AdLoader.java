// Stand-in for the mobile ads SDK, which isn't served: no ad is ever loaded, so every path that asks
// for one runs and shows none. Only the members this app calls are here.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * Never finds a native ad, so the loaded-ad listener is never called.
 */
public class AdLoader {
    private AdLoader() {
    }

    /**
     * The AdListener given to the builder is never called either, whereas the real loader reports
     * a failed load through it.
     */
    public void loadAd(AdRequest request) {
    }

    public static class Builder {
        public Builder(Context context, String adUnitId) {
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader();
        }
    }
}
