/*
 * Every scenario drives the app through these helpers. newProcess resets the process-wide statics
 * and registers the media provider, startServer puts a StyleServer on its fixed port, and addPhoto
 * fills the media store. launch, start and next create activities, while idle and waitUntil pump
 * the main looper. A static field holds the one server, so starting a new server first stops the
 * old one.
 */
package com.prinetro.style_transfer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.prinetro.style_transfer.moudle.gallery.BaseGalleryActivity;
import com.prinetro.style_transfer.moudle.share.BaseShareActivity;
import com.prinetro.style_transfer.moudle.vip.VipManager2;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Clock;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stubs.MediaStoreProvider;
import stubs.StyleServer;

/**
 * Hosts the app in Robolectric the way a phone would: the style server stand-in on loopback, the
 * media store stand-in registered under "media", and activities started from the manifest's
 * launcher intent and then from the intents the app itself starts.
 */
public final class AppHost {
    private static StyleServer server;

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A fresh process: the statics the app keeps for the life of its process start over.
     */
    public static void newProcess() throws ReflectiveOperationException {
        // Glide keeps a process-wide instance; tearing it down lets the next test build a fresh
        // one with empty caches.
        Glide.tearDown();
        // SnackbarManager keeps a static singleton; clearing it by reflection means the next test
        // starts with no snackbar recorded.
        Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                .getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
        VipManager2.unlockedFilters.clear();
        MainApplication.guideShown = false;
        BaseShareActivity.interstitial = null;
        BaseGalleryActivity.interstitialAd = null;
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /**
     * The app's process starts again, as on the next launch: the launch is counted anew.
     */
    public static void restartProcess() throws ReflectiveOperationException {
        newProcess();
        ((MainApplication) app()).onCreate();
    }

    public static void startServer(Clock clock, Set<Integer> styles) throws IOException {
        // StyleServer.PORT is fixed, so the previous server is stopped first to free it.
        stopServer();
        server = new StyleServer(StyleServer.PORT, clock, styles);
        server.start();
    }

    public static StyleServer server() {
        return server;
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public static void grantStorage() {
        shadowOf(app()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /**
     * Adds a JPEG of one colour to the media store under external storage's folder, as a camera
     * or a download would.
     */
    public static Uri addPhoto(String folder, String name, int color, int width, int height) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.RELATIVE_PATH, folder);
        // insert returns the new row's URI, and the JPEG bytes are then written through it.
        Uri uri = app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // A white disc of radius min(width, height)/4 sits in the middle. A 400x300 photo gets
        // radius 75 at (200, 150), which leaves the corner pixels in the plain colour.
        new Canvas(bitmap).drawCircle(width / 2f, height / 2f, Math.min(width, height) / 4f, paint);
        try (OutputStream out = app().getContentResolver().openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return uri;
    }

    /**
     * Starts the app as the launcher does, from the manifest's MAIN/LAUNCHER intent.
     */
    public static MainActivity launch() throws ClassNotFoundException {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The cast holds only while the manifest's launcher activity is MainActivity; any other
        // type throws ClassCastException.
        return (MainActivity) start(launcher);
    }

    /**
     * Builds, shows and focuses the activity that an intent names.
     */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws ClassNotFoundException {
        ComponentName component = intent.getComponent();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
        // setup drives the activity through create, start and resume and makes its window visible.
        // Focus is then sent so the activity sees itself as the focused window.
        Activity activity = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
        idle();
        return activity;
    }

    /**
     * The activity the app asked to start last, started.
     */
    public static Activity next() throws ClassNotFoundException {
        // Each call takes one recorded start off the application's list, so two calls never return
        // the same intent.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity was started");
        }
        return start(intent);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper a task at a time until the condition holds, while background work
     * (AsyncTask, Glide, the style server) goes on in its own threads. A task at a time, since the
     * host runs animation frames, and with them a snackbar's timeout, ahead when it idles.
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, 20 s after the call. The condition is checked before
        // each step, so a condition that already holds returns at once.
        long end = System.currentTimeMillis() + 20000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            if (looper.isIdle()) {
                // With nothing queued, a short sleep lets background threads post their results
                // instead of spinning.
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
    }

    public static void click(View view) {
        view.performClick();
        // performClick runs the listener at once; idle then runs whatever the listener posted.
        idle();
    }

    /**
     * Whether the activity's window shows a text view with this text, such as a snackbar's.
     */
    public static boolean showsText(Activity activity, String text) {
        return showsText(activity.getWindow().getDecorView(), text);
    }

    private static boolean showsText(View view, String text) {
        // contentEquals compares characters only, so styled text with the same letters matches.
        // The search goes depth first from the decor view and stops at the first hit.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file is written relative to the working directory, and the target folder must exist
        // or FileOutputStream fails.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
