/*
 * Covers saving an edited photo, the share screen that follows it, and ReviewManager's
 * review-prompt logic. save() applies a style in a new editor and taps save, and the tests then
 * decode the saved JPEG through the content resolver to check its size and pixels. reviewFlag
 * reads the "show_review" boolean, which is false when absent, from the "review" preferences.
 * reviewApiAsked reads ReviewManager's private manager field by reflection; getDeclaredField
 * throws if that field does not exist.
 */
package com.prinetro.style_transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinetro.style_transfer.g.ReviewManager;
import com.prinetro.style_transfer.moudle.edit.EditActivity;
import com.prinetro.style_transfer.moudle.gallery.BaseGalleryActivity;
import com.prinetro.style_transfer.moudle.share.BaseShareActivity;
import com.prinetro.style_transfer.moudle.vip.VipActivity;

import org.junit.Test;

import java.io.InputStream;
import java.lang.reflect.Field;

import photo.edit.style.transfer.R;

public class ShareTest extends AppTest {

    /**
     * Applies the style in a new editor, saves, and waits until the share screen has saved.
     */
    static BaseShareActivity save(String style, int page, Uri photo) throws Exception {
        EditActivity edit = EditTest.openEditor(style, page, photo);
        EditTest.waitForStyle(edit, style);
        AppHost.click(edit.findViewById(R.id.save));
        BaseShareActivity share = (BaseShareActivity) AppHost.next();
        AppHost.waitUntil(() -> share.findViewById(R.id.finish_image).getVisibility() == View.VISIBLE);
        return share;
    }

    private static boolean reviewFlag(Context context) {
        return context.getSharedPreferences("review", Context.MODE_PRIVATE).getBoolean("show_review", false);
    }

    /**
     * Whether the last loadReviewInfo asked the Play review API (it keeps the API's manager then).
     */
    private static boolean reviewApiAsked() throws ReflectiveOperationException {
        Field manager = ReviewManager.class.getDeclaredField("manager");
        manager.setAccessible(true);
        return manager.get(ReviewManager.getInstance()) != null;
    }

    @Test
    public void saveRendersTheResultIntoTheGalleryAndOffersShareEditNextHomeAndUnlock() throws Exception {
        BaseShareActivity share = save("filter_1", 0, EditTest.photo());
        assertEquals(share.getString(R.string.saved), ((TextView) share.findViewById(R.id.text)).getText().toString());
        assertNotNull(((ImageView) share.findViewById(R.id.image)).getDrawable());

        AppHost.click(share.findViewById(R.id.share));
        Intent send = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri saved = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The saved image is published through the "media" provider, where the gallery reads it.
        assertEquals("media", saved.getAuthority());
        Bitmap jpeg;
        try (InputStream in = share.getContentResolver().openInputStream(saved)) {
            jpeg = BitmapFactory.decodeStream(in);
        }
        // the 400x300 photo's preview shape, at up to 1200 px
        assertEquals(1200, jpeg.getWidth());
        // Scale 1200 / 400 = 3 keeps the photo's 4:3 shape, since 300 × 3 = 900.
        assertEquals(900, jpeg.getHeight());

        AppHost.click(share.findViewById(R.id.edit_next));
        assertEquals(BaseGalleryActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
        AppHost.click(share.findViewById(R.id.back_home));
        assertEquals(MainActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
        AppHost.click(share.findViewById(R.id.unlock_all_styles));
        Intent vip = shadowOf(share).getNextStartedActivity();
        assertEquals(VipActivity.class.getName(), vip.getComponent().getClassName());
        assertEquals("ShareActivity", vip.getStringExtra("tag"));

        // A new gallery now holds two photos: the source photo and the saved result.
        BaseGalleryActivity gallery = GalleryTest.openGallery(0, 0);
        GalleryTest.grid(gallery, 2);
    }

    @Test
    public void templateIsSavedFramedAtItsRatio() throws Exception {
        BaseShareActivity share = save("filter_301", 1, EditTest.photo());
        AppHost.click(share.findViewById(R.id.share));
        Uri saved = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        Bitmap jpeg;
        try (InputStream in = share.getContentResolver().openInputStream(saved)) {
            jpeg = BitmapFactory.decodeStream(in);
        }
        // 960 × 1200 is 4:5, with the longer side held at 1200.
        assertEquals(960, jpeg.getWidth());
        assertEquals(1200, jpeg.getHeight());
        // the overlay's frame colour at the top, the styled photo inside the window
        int frame = jpeg.getPixel(480, 20);
        // y 20 falls in the frame band and y 400 inside the photo window, both on the centre
        // column; the two must differ by more than 60 in red or in blue.
        int photo = jpeg.getPixel(480, 400);
        assertTrue(Math.abs(android.graphics.Color.red(frame) - android.graphics.Color.red(photo)) > 60
                || Math.abs(android.graphics.Color.blue(frame) - android.graphics.Color.blue(photo)) > 60);
    }

    /**
     * One save leaves the review flag down, and the second raises it. The next editor then asks
     * the review API, which gives no review info here.
     */
    @Test
    public void secondSaveRaisesTheReviewFlagAndTheNextEditorAsksTheReviewApi() throws Exception {
        Uri photo = EditTest.photo();
        save("filter_1", 0, photo);
        assertFalse(reviewFlag(AppHost.app()));
        save("filter_2", 0, photo);
        assertTrue(reviewFlag(AppHost.app()));

        EditActivity edit = EditTest.openEditor("filter_1", 0, photo);
        assertTrue(reviewApiAsked());
        AppHost.idle();
        // no Play Store here: the API answers PLAY_STORE_NOT_FOUND, so the share screen shows the
        // interstitial path and the flag stays for a later try
        assertFalse(ReviewManager.getInstance().hasReviewInfo());
        EditTest.waitForStyle(edit, "filter_1");
        AppHost.click(edit.findViewById(R.id.save));
        AppHost.next();
        assertTrue(reviewFlag(AppHost.app()));
    }

    /**
     * Two recorded saves raise the flag, requestReview lowers it, and a third save does not raise
     * it again. With the flag down, loadReviewInfo leaves the API untouched.
     */
    @Test
    public void requestingTheReviewAlwaysClearsTheFlagAndOnlyTheSecondSaveRaisesIt() throws Exception {
        MainActivity home = AppHost.launch();
        ReviewManager reviews = ReviewManager.getInstance();
        reviews.recordSaveCount(home);
        reviews.recordSaveCount(home);
        assertTrue(reviewFlag(home));
        reviews.requestReview(home);
        assertFalse(reviewFlag(home));
        reviews.recordSaveCount(home);
        assertFalse(reviewFlag(home));
        reviews.loadReviewInfo(home);
        assertFalse(reviewApiAsked());
    }
}
