/*
 * Checks the home screen's two tabs of style tiles: item counts, pro badges, the first-use tip and
 * the VIP entry points. page() relies on the pager holding both pages as child views at indexes 0
 * and 1. tile() reads a bound holder, so it works only for positions currently laid out.
 * GalleryTest and PickStyleTest reach tiles through these helpers.
 */
package com.prinetro.style_transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.prinetro.style_transfer.moudle.vip.VipActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import photo.edit.style.transfer.R;

public class HomeTest extends AppTest {

    static RecyclerView page(MainActivity home, int index) {
        return (RecyclerView) ((ViewPager) home.findViewById(R.id.view_pager)).getChildAt(index);
    }

    static View tile(MainActivity home, int index, int position) {
        return page(home, index).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void homeShowsBothTabsOfTilesWithPreviewsBadgesTipAndVipEntries() throws Exception {
        MainActivity home = AppHost.launch();

        // A single launch records a show count of 1 and logs a page view under the EventLogger
        // tag.
        assertEquals(1, GridPrefs.getShowCount(home));
        assertTrue(ShadowLog.getLogsForTag("EventLogger").stream().anyMatch(log -> log.msg.equals("page_view: MainActivity")));
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        assertEquals("All", tabs.getTabAt(0).getText().toString());
        assertEquals("Thanksgiving", tabs.getTabAt(1).getText().toString());
        assertEquals(129, page(home, 0).getAdapter().getItemCount());
        assertEquals(14, page(home, 1).getAdapter().getItemCount());

        // filter_1 is free, filter_3 is a paid style and carries the tip as the third tile
        assertEquals(View.GONE, tile(home, 0, 0).findViewById(R.id.pro).getVisibility());
        assertEquals(View.VISIBLE, tile(home, 0, 2).findViewById(R.id.pro).getVisibility());
        assertEquals(View.VISIBLE, tile(home, 0, 2).findViewById(R.id.tips_mask).getVisibility());
        assertEquals(View.GONE, tile(home, 0, 3).findViewById(R.id.tips_mask).getVisibility());
        AppHost.waitUntil(() -> ((android.widget.ImageView) tile(home, 0, 0).findViewById(R.id.icon)).getDrawable()
                instanceof BitmapDrawable);

        // Both VIP entries open VipActivity. The header button tags its intent "MainActivity", and
        // it stays shown afterwards.
        AppHost.click(home.findViewById(R.id.vip));
        Intent vip = shadowOf(home).getNextStartedActivity();
        assertEquals(VipActivity.class.getName(), vip.getComponent().getClassName());
        assertEquals("MainActivity", vip.getStringExtra("tag"));
        AppHost.click(home.findViewById(R.id.unlock_all_filters));
        assertEquals(VipActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.findViewById(R.id.vip).isShown());
    }

    /**
     * The tip belongs to a style and not to a view, so a recycled holder must drop it.
     */
    @Test
    public void tipLeavesTheTileWhoseHolderScrollingHandsToAnotherStyle() throws Exception {
        MainActivity home = AppHost.launch();
        RecyclerView grid = page(home, 0);
        View tipped = tile(home, 0, 2);
        assertEquals(View.VISIBLE, tipped.findViewById(R.id.tips_text).getVisibility());

        // Scrolls 100 px at a time, for up to 40 steps, until the same view object is back in the
        // grid, bound to an adapter position above 2. At that point the holder that showed the tip
        // now shows another style.
        for (int step = 0; step < 40 && !(tipped.getParent() == grid && grid.getChildAdapterPosition(tipped) > 2); step++) {
            grid.scrollBy(0, 100);
            AppHost.idle();
        }
        assertTrue(grid.getChildAdapterPosition(tipped) > 2);
        assertEquals(View.GONE, tipped.findViewById(R.id.tips_text).getVisibility());
    }
}
