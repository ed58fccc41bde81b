// Stand-in for the mobile ads SDK, which isn't served: no ad is ever loaded, so every path that asks
// for one runs and shows none. Only the members this app calls are here.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
