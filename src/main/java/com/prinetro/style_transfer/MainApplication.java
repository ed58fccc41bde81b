/*
 * Holds a static handle to the application, counts launches through GridPrefs and keeps the
 * app-open ad manager once MainActivity creates it. onCreate loads the VIP filter state, reads the
 * stored count into launchCount, then stores that count plus one.
 */
package com.prinetro.style_transfer;

import android.app.Application;

import com.prinetro.style_transfer.ads.AppOpenManager;
import com.prinetro.style_transfer.moudle.vip.VipManager2;

public class MainApplication extends Application {

    private static MainApplication instance;

    public static int launchCount;

    public static boolean guideShown;

    public static MainApplication getInstance() {
        return instance;
    }

    public AppOpenManager appOpenManager;

    public void initAppOpenManager() {
        appOpenManager = new AppOpenManager(this);
    }

    public void showAppOpenAd() {
        // The manager is null until initAppOpenManager runs, so calls made before then do nothing.
        if (appOpenManager != null) {
            appOpenManager.showAdIfAvailable();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        VipManager2.loadVipFilters(getApplicationContext());
        launchCount = GridPrefs.getShowCount(this);
        GridPrefs.setShowCount(this, launchCount + 1);
    }
}
