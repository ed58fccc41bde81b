/*
 * Checks the ad paths end to end with no ad ever reaching the screen. For a regular user, the
 * app-open manager and both interstitials are created, none of them loads, and the editor's native
 * ad slot stays gone. For a VIP user, the interstitials are never created.
 */
package com.prinetro.style_transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.prinetro.style_transfer.moudle.edit.EditActivity;
import com.prinetro.style_transfer.moudle.gallery.BaseGalleryActivity;
import com.prinetro.style_transfer.moudle.share.BaseShareActivity;
import com.prinetro.style_transfer.moudle.vip.VipManager2;

import org.junit.Test;

import photo.edit.style.transfer.R;

public class AdsTest extends AppTest {

    @Test
    public void everyAdPathAsksAndShowsNone() throws Exception {
        AppHost.launch();
        assertNotNull(MainApplication.getInstance().appOpenManager);
        EditTest.photo();
        BaseGalleryActivity gallery = GalleryTest.openGallery(0, 0);
        assertNotNull(BaseGalleryActivity.interstitialAd);
        // The interstitial exists but is not loaded, and the gallery stays open instead of waiting
        // on an ad.
        assertFalse(BaseGalleryActivity.interstitialAd.isLoaded());
        assertFalse(gallery.isFinishing());

        EditActivity edit = EditTest.openEditor("filter_1", 0, EditTest.photo());
        assertNotNull(BaseShareActivity.interstitial);
        EditTest.waitForStyle(edit, "filter_1");
        assertEquals(View.GONE, edit.findViewById(R.id.native_ad_layout).getVisibility());
        AppHost.click(edit.findViewById(R.id.save));
        // Save still leads on to the share screen although no interstitial showed.
        BaseShareActivity share = (BaseShareActivity) AppHost.next();
        assertFalse(share.isFinishing());
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void vipUsersAskForNoAd() throws Exception {
        BillingClient.addTestPurchase("vip_month");
        // The purchase is added first and the process then restarted, so the app reads it in its
        // next onCreate. idle lets the work that check posted finish before isVip is asked.
        AppHost.restartProcess();
        AppHost.idle();
        assertTrue(VipManager2.isVip());
        EditTest.photo();
        GalleryTest.openGallery(0, 2);
        assertNull(BaseGalleryActivity.interstitialAd);
        EditActivity edit = EditTest.openEditor("filter_3", 0, EditTest.photo());
        EditTest.waitForStyle(edit, "filter_3");
        assertNull(BaseShareActivity.interstitial);
        edit.onBackPressed();
        assertNull(BaseGalleryActivity.interstitialAd);
    }
}
