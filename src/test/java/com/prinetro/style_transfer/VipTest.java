/*
 * Drives the VIP purchase screen under Robolectric against the billing stub, which cancels the
 * purchase flow for any SKU no test has added with BillingClient.addTestPurchase and completes it
 * otherwise. The tests cover the plan picker, the one-time quit offer shown after a cancelled
 * payment, buying through that offer, and how a purchase clears the lock, pro and VIP markers on
 * the home screen and in the editor, including after a process restart. A test purchase must be
 * added before the pay click that should succeed, because the stub reads its purchase list at the
 * moment the flow is launched.
 */
package com.prinetro.style_transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.prinetro.style_transfer.moudle.edit.EditActivity;
import com.prinetro.style_transfer.moudle.vip.VipActivity;
import com.prinetro.style_transfer.moudle.vip.VipManager2;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import photo.edit.style.transfer.R;

public class VipTest extends AppTest {

    /**
     * Starts the screen with the given tag and casts whatever AppHost.next returns, so it throws
     * ClassCastException if that is not the VIP screen.
     */
    private static VipActivity openVip(String tag) throws Exception {
        VipActivity.start(AppHost.app(), tag);
        return (VipActivity) AppHost.next();
    }

    @Test
    public void planChoiceAndPayEndInTheQuitOfferOnceWhenTheStoreAnswersUnpaid() throws Exception {
        VipActivity vip = openVip("MainActivity");
        assertTrue(vip.findViewById(R.id.bg_week).isSelected());
        assertEquals(View.GONE, vip.findViewById(R.id.three_days_free).getVisibility());
        AppHost.click(vip.findViewById(R.id.bg_month));
        assertTrue(vip.findViewById(R.id.month_round).isSelected());
        assertFalse(vip.findViewById(R.id.bg_week).isSelected());
        assertEquals(View.VISIBLE, vip.findViewById(R.id.three_days_free).getVisibility());
        AppHost.click(vip.findViewById(R.id.bg_year));
        assertEquals(View.GONE, vip.findViewById(R.id.three_days_free).getVisibility());

        // No test purchase exists yet, so the stub answers USER_CANCELED for the selected year
        // plan, and that cancelled payment brings up the quit offer.
        AppHost.click(vip.findViewById(R.id.bg_pay));
        assertNotNull(vip.getSupportFragmentManager().findFragmentByTag("quit_vip"));
        assertFalse(VipManager2.isVip());
        AppHost.click(vip.getSupportFragmentManager().findFragmentByTag("quit_vip").getView().findViewById(R.id.quit));
        assertNull(vip.getSupportFragmentManager().findFragmentByTag("quit_vip"));

        // A second cancelled payment shows no offer and leaves the screen open, because the offer
        // is shown only once.
        AppHost.click(vip.findViewById(R.id.bg_pay));
        assertNull(vip.getSupportFragmentManager().findFragmentByTag("quit_vip"));
        assertFalse(vip.isFinishing());
    }

    @Test
    public void quitOfferBuysTheYearPlan() throws Exception {
        VipActivity vip = openVip("guide");
        AppHost.click(vip.findViewById(R.id.bg_pay));
        // This is added after the first pay click, so that click is still cancelled and only the
        // offer's year button finds vip_year owned.
        BillingClient.addTestPurchase("vip_year");
        AppHost.click(vip.getSupportFragmentManager().findFragmentByTag("quit_vip").getView().findViewById(R.id.bg_year));
        assertTrue(VipManager2.isVip());
        assertTrue(vip.isFinishing());
    }

    @Test
    public void purchaseSetsVipAndHomeAndEditorDropTheirBadgesAndBanner() throws Exception {
        MainActivity home = AppHost.launch();
        EditActivity edit = EditTest.openEditor("filter_1", 0, EditTest.photo());
        EditTest.waitForStyle(edit, "filter_1");
        assertEquals(View.VISIBLE, EditTest.filter(edit, 0, 2).findViewById(R.id.lock).getVisibility());

        // This is added before paying: the week plan is selected by default, so the pay click
        // launches vip_week, which the stub now completes.
        BillingClient.addTestPurchase("vip_week");
        VipActivity vip = openVip("EditActivity");
        AppHost.click(vip.findViewById(R.id.bg_pay));
        assertTrue(VipManager2.isVip());
        assertTrue(vip.isFinishing());
        assertEquals(vip.getString(R.string.becoming_vip), ShadowToast.getTextOfLatestToast());
        assertTrue(vip.getSharedPreferences("VIP", 0).getBoolean("is_vip", false));

        AppHost.idle();
        assertEquals(View.GONE, home.findViewById(R.id.vip).getVisibility());
        assertEquals(View.GONE, HomeTest.tile(home, 0, 2).findViewById(R.id.pro).getVisibility());
        assertEquals(View.GONE, EditTest.filter(edit, 0, 2).findViewById(R.id.lock).getVisibility());

        // the next process reads VIP back from the store's purchases
        AppHost.restartProcess();
        AppHost.idle();
        assertTrue(VipManager2.isVip());
        MainActivity next = AppHost.launch();
        assertEquals(View.GONE, next.findViewById(R.id.unlock_all_filters).getVisibility());
        assertNull(next.getSupportFragmentManager().findFragmentByTag("quit_vip"));
        AppHost.click(HomeTest.tile(next, 0, 2));
        // started must not be null, because the tile click has to start some activity; an intent
        // with no component counts as not being the VIP screen.
        Intent started = org.robolectric.Shadows.shadowOf(next).getNextStartedActivity();
        assertFalse(VipActivity.class.getName().equals(started.getComponent() == null ? null : started.getComponent().getClassName()));
    }
}
