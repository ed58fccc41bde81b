/*
 * Checks the guide panel that home adds under the fragment tag "quit_vip". It is absent on the
 * first launch and present on a launch after restartProcess. Its four pages each select one page
 * dot, and the continue button appears only on the last page. Continue opens the VIP screen and
 * removes the panel, and so does back. guide() reads the fragment straight from the manager,
 * giving null when it isn't there.
 */
package com.prinetro.style_transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.prinetro.style_transfer.moudle.vip.VipActivity;

import org.junit.Test;

import photo.edit.style.transfer.R;

public class GuideTest extends AppTest {

    private static GuideFragment guide(MainActivity home) {
        return (GuideFragment) home.getSupportFragmentManager().findFragmentByTag("quit_vip");
    }

    @Test
    public void secondLaunchShowsGuideWhoseDotsFollowThePagesAndWhoseContinueOpensVip() throws Exception {
        assertNull(guide(AppHost.launch()));
        AppHost.restartProcess();
        MainActivity home = AppHost.launch();

        View view = guide(home).getView();
        ViewPager pager = view.findViewById(R.id.view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(view.findViewById(R.id.point_1).isSelected());
        pager.setCurrentItem(2);
        assertTrue(view.findViewById(R.id.point_3).isSelected());
        assertFalse(view.findViewById(R.id.point_1).isSelected());
        // Continue stays hidden on the third page.
        assertEquals(View.GONE, view.findViewById(R.id.guide_continue).getVisibility());
        pager.setCurrentItem(3);
        assertTrue(view.findViewById(R.id.point_4).isSelected());
        assertEquals(View.VISIBLE, view.findViewById(R.id.guide_continue).getVisibility());

        AppHost.click(view.findViewById(R.id.guide_continue));
        Intent vip = shadowOf(home).getNextStartedActivity();
        assertEquals(VipActivity.class.getName(), vip.getComponent().getClassName());
        assertEquals("guide", vip.getStringExtra("tag"));
        assertNull(guide(home));
    }

    @Test
    public void backRemovesTheGuideAndItIsNotShownAgainInTheSameProcess() throws Exception {
        AppHost.launch();
        AppHost.restartProcess();
        MainActivity home = AppHost.launch();
        assertNotNull(guide(home));
        // Back removes only the guide, and the activity keeps running. A later launch in the same
        // process shows no guide.
        home.onBackPressed();
        AppHost.idle();
        assertNull(guide(home));
        assertFalse(home.isFinishing());
        assertNull(guide(AppHost.launch()));
    }

    @Test
    public void guideViewMadeAgainOnTheSameFragmentStillHasFourPages() throws Exception {
        AppHost.launch();
        AppHost.restartProcess();
        MainActivity home = AppHost.launch();
        GuideFragment guide = guide(home);
        // Detaching and then attaching the same fragment destroys and rebuilds its view; the
        // rebuilt pager must still have four pages whose dots follow it.
        home.getSupportFragmentManager().beginTransaction().detach(guide).commit();
        AppHost.idle();
        home.getSupportFragmentManager().beginTransaction().attach(guide).commit();
        AppHost.idle();
        ViewPager pager = guide.getView().findViewById(R.id.view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        assertTrue(guide.getView().findViewById(R.id.point_4).isSelected());
    }
}
