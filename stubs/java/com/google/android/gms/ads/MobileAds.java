// Stand-in for the mobile ads SDK, which isn't served: no ad is ever loaded, so every path that asks
// for one runs and shows none. Only the members this app calls are here.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * This does nothing here; the real call starts the ads SDK.
     */
    public static void initialize(Context context) {
    }
}
