/*
 * Checks what tapping a home tile starts, depending on the storage permission and on whether the
 * style is free, unlocked by the first-launch trial, or paid. started() pops the next intent the
 * activity started and names it by component class, or by action for intents without a component,
 * such as the permission request. It returns null when nothing was started, and each call consumes
 * one intent.
 */
package com.prinetro.style_transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.prinetro.style_transfer.data.FilterCatalog;
import com.prinetro.style_transfer.moudle.gallery.BaseGalleryActivity;
import com.prinetro.style_transfer.moudle.vip.VipActivity;
import com.prinetro.style_transfer.moudle.vip.VipManager2;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import photo.edit.style.transfer.R;

public class PickStyleTest extends AppTest {

    private static String started(MainActivity home) {
        Intent intent = shadowOf(home).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    @Test
    public void freeStyleAsksForStorageThenOpensTheGalleryAndClearsTheTip() throws Exception {
        MainActivity home = AppHost.launch();
        AppHost.click(HomeTest.tile(home, 0, 0));
        // Without storage access, the first tap asks for permission instead of opening the
        // gallery.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started(home));
        assertEquals("android.permission.READ_EXTERNAL_STORAGE", shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);

        AppHost.grantStorage();
        // After a grant, the result callback opens the gallery with the tile's style and tab, and
        // it clears the first-use tip both in prefs and on the tipped tile.
        home.onRequestPermissionsResult(0, shadowOf(home).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent gallery = shadowOf(home).getNextStartedActivity();
        assertEquals(BaseGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("filter_1", gallery.getStringExtra("style_filter"));
        assertEquals(0, gallery.getIntExtra("view_pager_position", -1));
        assertFalse(GridPrefs.shouldShowMainTips(home));
        assertEquals(View.GONE, HomeTest.tile(home, 0, 2).findViewById(R.id.tips_mask).getVisibility());
    }

    @Test
    public void permanentlyDeniedStorageShowsNeverAsk() throws Exception {
        MainActivity home = AppHost.launch();
        AppHost.click(HomeTest.tile(home, 0, 0));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started(home));
        home.onRequestPermissionsResult(0, shadowOf(home).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // A denied result shows the "Never Ask" toast and starts nothing.
        assertEquals("Never Ask", ShadowToast.getTextOfLatestToast());
        assertNull(started(home));
    }

    @Test
    public void firstLaunchTrialUnlocksOnePaidStyleAndTheNextOpensVip() throws Exception {
        AppHost.grantStorage();
        MainActivity home = AppHost.launch();
        // On the first launch, the first paid tile tapped (position 2) opens the gallery directly
        // and joins VipManager2.unlockedFilters; the next paid tile goes to VIP.
        AppHost.click(HomeTest.tile(home, 0, 2));
        assertEquals(BaseGalleryActivity.class.getName(), started(home));
        assertTrue(VipManager2.unlockedFilters.contains(FilterCatalog.StyleItem.filter_3));
        AppHost.click(HomeTest.tile(home, 0, 4));
        assertEquals(VipActivity.class.getName(), started(home));
        // the unlocked style stays usable
        AppHost.click(HomeTest.tile(home, 0, 2));
        assertEquals(BaseGalleryActivity.class.getName(), started(home));
    }

    @Test
    public void paidStyleOnALaterLaunchOpensVip() throws Exception {
        AppHost.grantStorage();
        AppHost.restartProcess();
        MainActivity home = AppHost.launch();
        // Pops the guide that a launch after restartProcess adds (see GuideTest), so the tile
        // underneath takes the click.
        home.getSupportFragmentManager().popBackStackImmediate();
        AppHost.click(HomeTest.tile(home, 0, 2));
        assertEquals(VipActivity.class.getName(), started(home));
        // A later launch grants no trial, so nothing is unlocked.
        assertTrue(VipManager2.unlockedFilters.isEmpty());
    }
}
