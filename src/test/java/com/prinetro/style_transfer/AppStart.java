/*
 * Builds a first-run home screen and saves it as an image. It resets the process, starts a server
 * that knows every catalog style, adds three one-colour photos in two folders, grants storage and
 * launches the app. It then waits until each of the first six tiles on page 0 holds a decoded
 * bitmap, draws the window to target/home.png and prints the path.
 */
package com.prinetro.style_transfer;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Clock;

import photo.edit.style.transfer.R;

import stubs.StyleServer;

/**
 * The start (README): brings up the style server and media store stand-ins with a few sample
 * photos in two albums, launches the app from its launcher intent and writes target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @After
    public void tearDown() {
        // Frees the server's fixed port for whatever runs next.
        AppHost.stopServer();
    }

    @Test
    public void start() throws Exception {
        AppHost.newProcess();
        AppHost.startServer(Clock.systemUTC(), StyleServer.catalogStyles());
        AppHost.addPhoto("DCIM/Camera", "beach.jpg", Color.rgb(30, 136, 229), 800, 600);
        AppHost.addPhoto("DCIM/Camera", "forest.jpg", Color.rgb(67, 160, 71), 600, 800);
        AppHost.addPhoto("Download", "sunset.jpg", Color.rgb(244, 81, 30), 640, 640);
        AppHost.grantStorage();
        MainActivity home = AppHost.launch();
        // the visible tiles' previews come from the style server
        for (int position = 0; position < 6; position++) {
            ImageView preview = HomeTest.tile(home, 0, position).findViewById(R.id.icon);
            AppHost.waitUntil(() -> preview.getDrawable() instanceof BitmapDrawable);
        }
        System.out.println("home screen: " + AppHost.screenshot(home, "home").getAbsolutePath());
    }
}
