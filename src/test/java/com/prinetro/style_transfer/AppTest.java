/*
 * Base class whose setup and teardown bracket each test. Before a test, statics and the media
 * provider are reset first, test purchases are cleared, and a fresh server is started. After it,
 * Glide is torn down and the server stopped, so the fixed port is free for the next one.
 */
package com.prinetro.style_transfer;

import com.android.billingclient.api.BillingClient;
import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Clock;

import stubs.StyleServer;

/**
 * Every test starts a new app process, with a store account that owns nothing and the style
 * server (knowing the catalog's styles) and the media store up, on a 720x1280 screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {

    @Before
    public void setUpHost() throws Exception {
        AppHost.newProcess();
        BillingClient.clearTestPurchases();
        AppHost.startServer(Clock.systemUTC(), StyleServer.catalogStyles());
    }

    @After
    public void tearDownHost() {
        Glide.tearDown();
        AppHost.stopServer();
    }
}
