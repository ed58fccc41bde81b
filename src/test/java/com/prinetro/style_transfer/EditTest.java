/*
 * Drives EditActivity through style requests and their outcomes. These are a result downloaded and
 * shown, a reused upload, a result read back from its file, failures caused by the server or the
 * photo, the VIP lock, and a template frame with its one-time hint and drag behaviour. The static
 * helpers are shared with other tests: photo adds a 400x300 blue JPEG after granting storage, and
 * openEditor starts the editor through its own start method. waitForStyle waits until the style's
 * file exists, the mask is gone and the preview holds a bitmap.
 */
package com.prinetro.style_transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.prinetro.style_transfer.moudle.edit.EditActivity;
import com.prinetro.style_transfer.moudle.edit.EditPresenter;
import com.prinetro.style_transfer.moudle.gallery.BaseGalleryActivity;
import com.prinetro.style_transfer.moudle.vip.VipActivity;
import com.prinetro.style_transfer.view.TableImageView;
import com.prinetro.style_transfer.view.TableView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Clock;
import java.time.Duration;
import java.util.Set;

import photo.edit.style.transfer.R;
import stubs.StyleServer;

public class EditTest extends AppTest {

    static Uri photo() throws Exception {
        AppHost.grantStorage();
        return AppHost.addPhoto("DCIM/Camera", "blue.jpg", Color.BLUE, 400, 300);
    }

    static EditActivity openEditor(String style, int page, Uri photo) throws Exception {
        EditActivity.start(AppHost.app(), photo.toString(), style, page);
        return (EditActivity) AppHost.next();
    }

    static RecyclerView filters(EditActivity edit, int page) {
        ViewPager pager = edit.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            RecyclerView list = (RecyclerView) pager.getChildAt(i);
            // Pages are told apart by size alone: 129 items is the All page and 14 the template
            // page, the lengths of FilterCatalog.allStyles and thanksgivingStyles. Only pages the
            // pager has already built can be found.
            if (list.getAdapter().getItemCount() == (page == 0 ? 129 : 14)) {
                return list;
            }
        }
        throw new AssertionError("no filter page " + page);
    }

    static View filter(EditActivity edit, int page, int position) {
        RecyclerView list = filters(edit, page);
        // Scrolling and then idling lays the row out; otherwise a far position such as 120 would
        // have no view holder.
        list.scrollToPosition(position);
        AppHost.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static Bitmap preview(EditActivity edit) {
        TableView table = edit.findViewById(R.id.table_view);
        // Child 0 of the table is the photo view, and its child 0 is the ImageView with the shown
        // image; this gives null until a bitmap is set.
        Drawable drawable = ((ImageView) ((TableImageView) table.getChildAt(0)).getChildAt(0)).getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    static File made(EditActivity edit, String style) {
        // Results are kept by constant name, e.g. filter_2 as temp/filter_2.jpg under the app's
        // external files.
        return new File(edit.getExternalFilesDir("temp"), style + ".jpg");
    }

    static void waitForStyle(EditActivity edit, String style) throws Exception {
        AppHost.waitUntil(() -> made(edit, style).exists()
                && edit.findViewById(R.id.mask).getVisibility() == View.GONE && preview(edit) != null);
    }

    private static boolean isYellow(int pixel) {
        // Pure blue (0, 0, 255) returned as (255, 255, 0) passes all three bounds.
        return Color.red(pixel) > 200 && Color.green(pixel) > 200 && Color.blue(pixel) < 80;
    }

    @Test
    public void editorAppliesTheChosenStyleThenAnotherFromTheSameUploadAndReusesAMadeOne() throws Exception {
        Uri photo = photo();
        BaseGalleryActivity gallery = GalleryTest.openGallery(0, 0);
        RecyclerView grid = GalleryTest.grid(gallery, 1);
        AppHost.waitUntil(() -> GalleryTest.cellImage(grid, 0).getDrawable() instanceof BitmapDrawable);
        AppHost.click(grid.findViewHolderForAdapterPosition(0).itemView);
        EditActivity edit = (EditActivity) AppHost.next();

        // style 1 stands in as a negative: the blue photo comes back yellow
        waitForStyle(edit, "filter_1");
        // Pixel (4, 4) lies outside the white disc, so it holds the photo's own colour.
        assertTrue(isYellow(preview(edit).getPixel(4, 4)));
        assertEquals(1, AppHost.server().uploads());
        assertTrue(filters(edit, 0).findViewHolderForAdapterPosition(0).itemView.isSelected());

        // the next style shows the loading panel, with no ad in it, until its result arrives
        filter(edit, 0, 1).performClick();
        View mask = edit.findViewById(R.id.mask);
        // The looper is stepped one task at a time, so the loading state is seen before the task
        // that delivers the result hides it.
        while (mask.getVisibility() != View.VISIBLE) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(View.VISIBLE, edit.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.loading_text).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.native_ad_layout).getVisibility());
        waitForStyle(edit, "filter_2");
        assertFalse(isYellow(preview(edit).getPixel(4, 4)));
        // The upload count is unchanged after the second style, so that style reused the first
        // upload's reference.
        assertEquals(1, AppHost.server().uploads());
        // By the time the result shows, the text has reached the fourth loading message, and it is
        // then hidden.
        assertEquals(edit.getString(R.string.edit_loading_text_4),
                ((TextView) edit.findViewById(R.id.loading_text)).getText().toString());
        assertEquals(View.GONE, edit.findViewById(R.id.loading_text).getVisibility());

        // a style already made comes from its file, even with the server gone
        AppHost.stopServer();
        // filter_1 shows again with the server stopped, so its saved file is read instead of a
        // request being made.
        filter(edit, 0, 0).performClick();
        AppHost.waitUntil(() -> preview(edit) != null && isYellow(preview(edit).getPixel(4, 4)));
    }

    @Test
    public void unknownStyleShowsMakePhotoFail() throws Exception {
        Set<Integer> styles = StyleServer.catalogStyles();
        // 2 is filter_2's style id, so a server without it refuses that style.
        styles.remove(2);
        AppHost.startServer(Clock.systemUTC(), styles);
        EditActivity edit = openEditor("filter_2", 0, photo());
        AppHost.waitUntil(() -> AppHost.showsText(edit, edit.getString(R.string.make_photo_fail)));
        assertEquals(View.GONE, edit.findViewById(R.id.mask).getVisibility());
        assertFalse(made(edit, "filter_2").exists());
    }

    @Test
    public void unreachableServerShowsMakePhotoFailAndTheNextTapUploadsAgain() throws Exception {
        AppHost.stopServer();
        // A null style opens the editor with the plain photo and sends no request.
        EditActivity edit = openEditor(null, 0, photo());
        AppHost.waitUntil(() -> preview(edit) != null);
        filter(edit, 0, 0).performClick();
        AppHost.waitUntil(() -> AppHost.showsText(edit, edit.getString(R.string.make_photo_fail)));
        AppHost.startServer(Clock.systemUTC(), StyleServer.catalogStyles());
        filter(edit, 0, 1).performClick();
        waitForStyle(edit, "filter_2");
        // The newly started server counts from zero, so one upload here means the failed tap's
        // upload was tried again, not kept.
        assertEquals(1, AppHost.server().uploads());
    }

    @Test
    public void previewKeepsTheRatioInsideTheAvailableSpace() {
        // wide: full width; tall: full height
        assertArrayEquals(new int[]{1000, 750}, EditPresenter.computePreviewSize(0.75f, 1000, 800));
        assertArrayEquals(new int[]{533, 800}, EditPresenter.computePreviewSize(1.5f, 1000, 800));
        assertArrayEquals(new int[]{640, 800}, EditPresenter.computePreviewSize(1.25f, 1000, 800));
        assertArrayEquals(new int[]{500, 500}, EditPresenter.computePreviewSize(1f, 1000, 500));
    }

    @Test
    public void expiredTimestampShowsTimeError() throws Exception {
        // The server's clock runs an hour ahead, so the app's seconds timestamp looks an hour old
        // to it.
        AppHost.startServer(Clock.offset(Clock.systemUTC(), Duration.ofHours(1)), StyleServer.catalogStyles());
        EditActivity edit = openEditor("filter_1", 0, photo());
        AppHost.waitUntil(() -> AppHost.showsText(edit, edit.getString(R.string.time_error)));
    }

    @Test
    public void unreadablePhotoShowsPhotoLoadFailed() throws Exception {
        AppHost.grantStorage();
        EditActivity edit = openEditor("filter_1", 0, Uri.parse("content://media/external/images/media/99"));
        AppHost.waitUntil(() -> edit.getString(R.string.photo_load_failed).equals(ShadowToast.getTextOfLatestToast()));
        // No row 99 exists, so decoding fails before anything is sent.
        assertEquals(0, AppHost.server().uploads());
    }

    @Test
    public void lockedStyleInTheEditorOpensVipWhileTheTrialStyleIsFreeToday() throws Exception {
        Uri photo = photo();
        MainActivity home = AppHost.launch();
        // Position 2 on page 0 is filter_3. Tapping it at home and starting the activity it opened
        // comes before the editor shows that style with the free-today badge.
        AppHost.click(HomeTest.tile(home, 0, 2));
        AppHost.next();
        EditActivity edit = openEditor("filter_3", 0, photo);
        waitForStyle(edit, "filter_3");
        View trial = filter(edit, 0, 2);
        assertEquals(View.VISIBLE, trial.findViewById(R.id.free_today).getVisibility());
        View locked = filter(edit, 0, 4);
        // Position 4 is filter_5, which is locked for a user who owns nothing.
        assertEquals(View.VISIBLE, locked.findViewById(R.id.lock).getVisibility());
        locked.performClick();
        assertEquals(VipActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        // Tapping the locked style only opens VipActivity; no result is made for it.
        assertFalse(made(edit, "filter_5").exists());
    }

    @Test
    public void templateFramesThePhotoShowsItsHintOnceAndTheDraggedPhotoSnapsBackToFill() throws Exception {
        EditActivity edit = openEditor("filter_301", 1, photo());
        waitForStyle(edit, "filter_301");
        TableView table = edit.findViewById(R.id.table_view);
        // filter_301's frame ratio is 1.25, so the table's layout-param height is 1.25 times its
        // width, within 0.01.
        assertEquals(1.25f, table.getLayoutParams().height / (float) table.getLayoutParams().width, 0.01f);
        assertEquals(3, table.getChildCount());
        ImageView overlay = (ImageView) table.getChildAt(2);
        assertTrue(overlay.getDrawable() instanceof BitmapDrawable);
        TableImageView photoView = (TableImageView) table.getChildAt(0);
        // The photo rect runs from 0.1 to 0.9 of the width, so the photo view is 0.8 of the
        // table's width, within one pixel.
        assertEquals(0.8f * table.getLayoutParams().width, photoView.getLayoutParams().width, 1);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.template_filter_guide).getVisibility());
        // shouldShowTemplateFilter already gives false while the hint is still on screen, so the
        // preference is cleared when the hint shows, not when it is dismissed.
        assertFalse(GridPrefs.shouldShowTemplateFilter(edit));
        AppHost.click(edit.findViewById(R.id.template_filter_guide_button));
        assertEquals(View.GONE, edit.findViewById(R.id.template_filter_guide).getVisibility());

        long now = SystemClock.uptimeMillis();
        table.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 300, 0));
        // Two moves of 300 px each drag the photo right, past the left edge of its rect.
        table.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 600, 300, 0));
        table.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 900, 300, 0));
        RectF moved = new RectF();
        photoView.getImageMatrix().mapRect(moved, photoView.getImageRectF());
        assertTrue(moved.left > 0);
        table.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 900, 300, 0));
        // Half a second of looper time lets the snap-back run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        RectF filled = new RectF();
        photoView.getImageMatrix().mapRect(filled, photoView.getImageRectF());
        assertTrue(filled.left <= 0.5f && filled.right >= photoView.getWidth() - 0.5f);

        // the hint shows once: the next template does not bring it back
        EditActivity next = openEditor("filter_302", 1, photo());
        waitForStyle(next, "filter_302");
        assertEquals(View.GONE, next.findViewById(R.id.template_filter_guide).getVisibility());
        assertNotEquals(table, next.findViewById(R.id.table_view));
    }

    @Test
    public void previewMadeWithoutGesturesTakesATouch() {
        TableView table = new TableView(AppHost.app(), true);
        long now = SystemClock.uptimeMillis();
        // dispatchTouchEvent returns true, so the DOWN is consumed even by a table built directly
        // outside any activity.
        assertTrue(table.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }
}
