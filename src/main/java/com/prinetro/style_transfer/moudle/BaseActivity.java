/*
 * Base activity that logs a page-view event, named by the concrete subclass's simple name, every
 * time an activity is created.
 */
package com.prinetro.style_transfer.moudle;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.prinetro.style_transfer.analytics.EventLogger;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventLogger.logPageView(this, getClass().getSimpleName());
    }
}
