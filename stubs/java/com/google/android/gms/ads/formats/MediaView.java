// Stand-in for the mobile ads SDK, which isn't served: no ad is ever loaded, so every path that asks
// for one runs and shows none. Only the members this app calls are here.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
