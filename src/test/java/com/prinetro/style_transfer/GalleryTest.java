/*
 * Drives the photo gallery through the shared AppHost harness: photos are seeded into the media
 * store, the gallery is opened by clicking a home tile, and the assertions read the photo grid,
 * the title and the album panel. The static helpers openGallery, grid and cellImage are also used
 * by other test classes. Tests that need control over load order swap the AsyncTask executor
 * through ShadowPausedAsyncTask, either running each load on a real thread or collecting loads to
 * run by hand. SlowMediaStore holds back one album's photo query until the test releases it.
 */
package com.prinetro.style_transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinetro.style_transfer.moudle.edit.EditActivity;
import com.prinetro.style_transfer.moudle.gallery.BaseGalleryActivity;
import com.prinetro.style_transfer.moudle.gallery.album.AlbumFragment;
import com.prinetro.style_transfer.moudle.gallery.media.Album;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import photo.edit.style.transfer.R;

public class GalleryTest extends AppTest {

    /**
     * Only page 1 switches the pager to the second tab; any other value stays on the first. The
     * result is whatever activity the tile click started, and the cast fails if that was not a
     * gallery.
     */
    static BaseGalleryActivity openGallery(int page, int position) throws Exception {
        MainActivity home = AppHost.launch();
        if (page == 1) {
            ((androidx.viewpager.widget.ViewPager) home.findViewById(R.id.view_pager)).setCurrentItem(1);
        }
        AppHost.click(HomeTest.tile(home, page, position));
        return (BaseGalleryActivity) AppHost.next();
    }

    /**
     * Waits for exactly photos items and a bound holder at photos - 1, so every cell up to the
     * last can be read once this returns; photos must therefore be at least 1.
     */
    static RecyclerView grid(BaseGalleryActivity gallery, int photos) throws Exception {
        RecyclerView grid = gallery.findViewById(R.id.photo_recycler_view);
        AppHost.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == photos
                && grid.findViewHolderForAdapterPosition(photos - 1) != null);
        return grid;
    }

    static ImageView cellImage(RecyclerView grid, int position) {
        // Needs the holder at position to be bound, as grid ensures, or the lookup yields null and
        // this throws.
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image);
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * Three photos in two folders: Recent shows all 3, and the two folder albums show 1 and 2.
     */
    @Test
    public void galleryShowsRecentAndTheAlbumPanelSwitchesToAnAlbumThatIsRemembered() throws Exception {
        AppHost.grantStorage();
        AppHost.addPhoto("DCIM/Camera", "a.jpg", Color.BLUE, 400, 300);
        AppHost.addPhoto("DCIM/Camera", "b.jpg", Color.GREEN, 300, 400);
        Uri download = AppHost.addPhoto("Download", "c.jpg", Color.RED, 300, 300);

        BaseGalleryActivity gallery = openGallery(0, 0);
        RecyclerView grid = grid(gallery, 3);
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        TextView title = gallery.findViewById(R.id.title);
        AppHost.waitUntil(() -> "Recent".contentEquals(title.getText()));

        RecyclerView albums = openAlbumPanel(gallery);
        // Rows are bound before their photo counts arrive, and an unloaded count reads "0", so
        // this waits for both folder rows to show a real count.
        AppHost.waitUntil(() -> albums.findViewHolderForAdapterPosition(2) != null
                && !"0".equals(text(albums, 2, R.id.photos)) && !"0".equals(text(albums, 1, R.id.photos)));
        assertEquals("Recent", text(albums, 0, R.id.name));
        assertEquals("3", text(albums, 0, R.id.photos));
        // The folder rows may come in either order, so the Download row is found by name: if row 1
        // is Download, download_ is 1 and Camera sits at 3 - 1 = 2; otherwise download_ is 2 and
        // Camera is row 1.
        int download_ = "Download".equals(text(albums, 1, R.id.name)) ? 1 : 2;
        assertEquals("1", text(albums, download_, R.id.photos));
        assertEquals("2", text(albums, 3 - download_, R.id.photos));
        ImageView first = albums.findViewHolderForAdapterPosition(download_).itemView.findViewById(R.id.image);
        AppHost.waitUntil(() -> first.getDrawable() instanceof BitmapDrawable);

        AppHost.click(albums.findViewHolderForAdapterPosition(download_).itemView);
        // Picking an album closes the panel within the same click, before the grid reloads.
        assertNull(gallery.getSupportFragmentManager().findFragmentByTag("album"));
        assertEquals("Download", title.getText().toString());
        grid(gallery, 1);

        // A new gallery started with a plain intent must come back on Download from the stored
        // choice, showing only that album's single photo.
        BaseGalleryActivity again = (BaseGalleryActivity) AppHost.start(new Intent(gallery, BaseGalleryActivity.class));
        RecyclerView regrid = grid(again, 1);
        AppHost.waitUntil(() -> "Download".contentEquals(((TextView) again.findViewById(R.id.title)).getText()));
        AppHost.waitUntil(() -> cellImage(regrid, 0).getDrawable() instanceof BitmapDrawable);
        AppHost.click(regrid.findViewHolderForAdapterPosition(0).itemView);
        assertEquals(download.toString(), shadowOf(again).getNextStartedActivity().getStringExtra("uri"));

        // back to Recent, which is remembered as no album
        RecyclerView albumList = openAlbumPanel(again);
        AppHost.click(albumList.findViewHolderForAdapterPosition(0).itemView);
        grid(again, 3);
        assertNull(GridPrefs.getGalleryAlbumId(again));
    }

    /**
     * Of two seeded photos, one has its bytes replaced by text, so it cannot be decoded.
     */
    @Test
    public void pickingAPhotoOpensTheEditorWithPhotoStyleAndTabAndAnUnloadedOneShowsTheSnackbar() throws Exception {
        AppHost.grantStorage();
        Uri photo = AppHost.addPhoto("DCIM/Camera", "a.jpg", Color.BLUE, 400, 300);
        Uri broken = AppHost.addPhoto("DCIM/Camera", "broken.jpg", Color.BLUE, 40, 30);
        try (OutputStream out = AppHost.app().getContentResolver().openOutputStream(broken)) {
            out.write("not a picture".getBytes());
        }

        BaseGalleryActivity gallery = openGallery(1, 0);
        RecyclerView grid = grid(gallery, 2);
        // Grid order is not fixed, so good is the index of the decodable photo: 1 when the broken
        // one sits at 0, otherwise 0; the broken photo is always at 1 - good.
        int good = broken.equals(photoAt(grid, 0)) ? 1 : 0;
        AppHost.waitUntil(() -> cellImage(grid, good).getDrawable() instanceof BitmapDrawable);
        // Once the good cell has a bitmap, a short real-time pause followed by idle lets the
        // broken cell's decode finish, so its missing bitmap is a settled result and not a pending
        // one.
        Thread.sleep(300);
        AppHost.idle();
        assertTrue(!(cellImage(grid, 1 - good).getDrawable() instanceof BitmapDrawable));

        AppHost.click(grid.findViewHolderForAdapterPosition(1 - good).itemView);
        assertNull(shadowOf(gallery).getNextStartedActivity());
        assertTrue(AppHost.showsText(gallery, gallery.getString(R.string.gallery_photo_load_fail)));

        AppHost.click(grid.findViewHolderForAdapterPosition(good).itemView);
        Intent edit = shadowOf(gallery).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(photo.toString(), edit.getStringExtra("uri"));
        // The extras carry the style and tab of the home tile that opened the gallery (tab 1,
        // position 0).
        assertEquals("filter_301", edit.getStringExtra("style_filter"));
        assertEquals(1, edit.getIntExtra("view_pager_position", -1));
    }

    /**
     * Reads the Photo that the adapter stored in the cell's tag under R.id.photo_data; this is how
     * a cell is matched to a seeded uri.
     */
    private static Uri photoAt(RecyclerView grid, int position) {
        return ((com.prinetro.style_transfer.moudle.gallery.media.Photo) grid.findViewHolderForAdapterPosition(position)
                .itemView.getTag(R.id.photo_data)).getUri();
    }

    /**
     * The media store, keeping one album's photo query waiting until the test lets it go, as a
     * slow read would.
     */
    public static class SlowMediaStore extends stubs.MediaStoreProvider {
        /**
         * Bucket id whose query blocks; volatile because the test thread sets it while load
         * threads read it inside query.
         */
        volatile String slowAlbum;
        /**
         * Counted down once to free every waiting query; after that, await returns at once, so
         * later queries for that album pass straight through.
         */
        final CountDownLatch release = new CountDownLatch(1);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Queries without selection arguments pass through. While slowAlbum is null, equals
            // returns false, so nothing waits.
            if (selectionArgs != null && selectionArgs[0].equals(slowAlbum)) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    /**
     * Clicking the title bar toggles the panel (the last test closes it with a second click), so
     * this must be called only while the panel is closed.
     */
    private static RecyclerView openAlbumPanel(BaseGalleryActivity gallery) throws Exception {
        AppHost.click(gallery.findViewById(R.id.title_layout));
        RecyclerView albums = ((AlbumFragment) gallery.getSupportFragmentManager().findFragmentByTag("album"))
                .getView().findViewById(R.id.recycler_view);
        AppHost.waitUntil(() -> albums.getAdapter() != null && albums.findViewHolderForAdapterPosition(0) != null);
        return albums;
    }

    /**
     * First waits until every row the adapter reports is bound and shows a non-zero count, then
     * returns the row with the given name. The search has no upper bound, so a name that is not
     * listed runs past the end and throws on a null holder.
     */
    private static View albumRow(RecyclerView albums, String name) throws Exception {
        AppHost.waitUntil(() -> {
            for (int position = 0; position < albums.getAdapter().getItemCount(); position++) {
                if (albums.findViewHolderForAdapterPosition(position) == null
                        || "0".equals(text(albums, position, R.id.photos))) {
                    return false;
                }
            }
            return true;
        });
        for (int position = 0; ; position++) {
            if (name.equals(text(albums, position, R.id.name))) {
                return albums.findViewHolderForAdapterPosition(position).itemView;
            }
        }
    }

    /**
     * Download's query is held while Camera is chosen and shown; releasing it afterwards must
     * leave Camera's title and its 2 photos in place.
     */
    @Test
    public void anAlbumThatLoadsSlowlyDoesNotReplaceTheAlbumChosenAfterIt() throws Exception {
        AppHost.grantStorage();
        AppHost.addPhoto("DCIM/Camera", "a.jpg", Color.BLUE, 40, 30);
        AppHost.addPhoto("DCIM/Camera", "b.jpg", Color.GREEN, 40, 30);
        AppHost.addPhoto("Download", "c.jpg", Color.RED, 40, 30);
        SlowMediaStore store = Robolectric.setupContentProvider(SlowMediaStore.class, "media");
        List<Thread> loads = new ArrayList<>();
        // Each load runs on its own real thread, so the blocked Download query cannot stall
        // Camera's load; the threads are kept so they can be joined.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread load = new Thread(task);
            loads.add(load);
            load.start();
        });
        BaseGalleryActivity gallery = openGallery(0, 0);
        RecyclerView grid = grid(gallery, 3);

        View download = albumRow(openAlbumPanel(gallery), "Download");
        store.slowAlbum = ((Album) download.getTag()).getBucketId();
        AppHost.click(download);
        AppHost.click(albumRow(openAlbumPanel(gallery), "Camera"));
        grid(gallery, 2);
        store.release.countDown();
        // Iterates over a copy because loads that are still finishing may start new tasks, which
        // append to loads from other threads.
        for (Thread load : new ArrayList<>(loads)) {
            load.join();
        }
        AppHost.idle();
        assertEquals("Camera", ((TextView) gallery.findViewById(R.id.title)).getText().toString());
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    /**
     * Albums Album10 to Album29 get album % 2 + 1 photos each, so Album10 has 1 photo and Album11
     * has 2; neighbouring rows then differ in count.
     */
    @Test
    public void albumRowsScrolledWhileTheirPhotosLoadShowTheirOwnCounts() throws Exception {
        AppHost.grantStorage();
        for (int album = 10; album < 30; album++) {
            for (int photo = 0; photo <= album % 2; photo++) {
                AppHost.addPhoto("Album" + album, photo + ".jpg", Color.BLUE, 40, 30);
            }
        }
        BaseGalleryActivity gallery = openGallery(0, 0);
        // The album list itself loads before the executor swap; only the per-row count loads
        // started after that swap are collected.
        AppHost.waitUntil(() -> gallery.getAlbums() != null);
        List<Runnable> loads = new ArrayList<>();
        // Collected loads stay pending while scrolling rebinds row holders to other albums, and
        // running them newest first makes stale results arrive last.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);

        RecyclerView albums = openAlbumPanel(gallery);
        for (int step = 0; step < 10; step++) {
            albums.scrollBy(0, 150);
            AppHost.idle();
        }
        // the loads finish last first
        Collections.reverse(loads);
        for (Runnable load : loads) {
            load.run();
        }
        AppHost.idle();
        // Each visible row's text must match the count of the Album in its own tag; the assertion
        // message names the album.
        for (int i = 0; i < albums.getChildCount(); i++) {
            View row = albums.getChildAt(i);
            assertEquals(((Album) row.getTag()).getName(), String.valueOf(((Album) row.getTag()).getCount()),
                    ((TextView) row.findViewById(R.id.photos)).getText().toString());
        }
    }

    @Test
    public void albumPanelClosedBeforeItsAlbumsLoadLeavesTheGalleryWorking() throws Exception {
        AppHost.grantStorage();
        AppHost.addPhoto("DCIM/Camera", "a.jpg", Color.BLUE, 40, 30);
        List<Runnable> loads = new ArrayList<>();
        // The executor is swapped before the gallery opens, so even the grid's photo load waits
        // until the loads run below.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        BaseGalleryActivity gallery = openGallery(0, 0);

        AppHost.click(gallery.findViewById(R.id.title_layout));
        AppHost.click(gallery.findViewById(R.id.title_layout));
        assertNull(gallery.getSupportFragmentManager().findFragmentByTag("album"));
        for (Runnable load : loads) {
            load.run();
        }
        AppHost.idle();
        grid(gallery, 1);
        assertEquals("Recent", ((TextView) gallery.findViewById(R.id.title)).getText().toString());
    }
}
