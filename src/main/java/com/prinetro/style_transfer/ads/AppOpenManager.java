/*
 * Holds the Application passed at construction, and its one action writes a debug line with that
 * application's package name and returns without showing anything.
 */
package com.prinetro.style_transfer.ads;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for app-open ads: no ad service can be reached here, so no app-open ad is ever loaded
 * and asking to show one shows nothing.
 */
public class AppOpenManager {
    private final Application application;

    public AppOpenManager(Application application) {
        this.application = application;
    }

    public void showAdIfAvailable() {
        Log.d("AppOpenManager", "no app-open ad available for " + application.getPackageName());
    }
}
