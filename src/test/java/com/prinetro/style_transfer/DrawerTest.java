/*
 * Opens the home drawer and fires each item through the NavigationView's menu, checking the intent
 * or toast each one produces. The items give a chooser around an ACTION_SEND mail with the app's
 * name as subject, a store page for the package, an https privacy page, and the restore toast. A
 * final back press shows that the drawer takes that press.
 */
package com.prinetro.style_transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import photo.edit.style.transfer.R;

public class DrawerTest extends AppTest {

    @Test
    public void drawerItemsOpenMailStoreAndPolicyAndRestorePurchases() throws Exception {
        MainActivity home = AppHost.launch();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // Opening without animation makes the drawer count as open at once, which the closing back
        // press relies on.
        drawer.openDrawer(Gravity.START, false);
        NavigationView navigation = home.findViewById(R.id.navigation_view);

        navigation.getMenu().performIdentifierAction(R.id.feedback, 0);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Photo Style Transfer", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        navigation.getMenu().performIdentifierAction(R.id.rate, 0);
        Intent rate = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getDataString().endsWith("details?id=photo.edit.style.transfer"));

        navigation.getMenu().performIdentifierAction(R.id.privacy_policy, 0);
        Intent policy = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https", policy.getData().getScheme());

        navigation.getMenu().performIdentifierAction(R.id.restore, 0);
        // The restore answer arrives through the main looper, so the looper is drained before the
        // toast is read. With no purchases owned, the toast is still restore_success.
        AppHost.idle();
        assertEquals(home.getString(R.string.restore_success), ShadowToast.getTextOfLatestToast());

        // back with the drawer open closes the drawer instead of leaving home
        home.onBackPressed();
        assertTrue(!home.isFinishing());
    }
}
