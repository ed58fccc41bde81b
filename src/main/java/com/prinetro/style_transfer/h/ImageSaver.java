/*
 * Writes a bitmap as a JPEG into the shared external images collection. It returns the new content
 * Uri, or null when the row or its output stream cannot be created or writing throws.
 */
package com.prinetro.style_transfer.h;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ImageSaver {
    public static Uri saveBitmapToGallery(Context context, Bitmap bitmap) {
        // The millisecond timestamp keeps names distinct for saves made within the same second.
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.ENGLISH);
        timeStampFormat.setTimeZone(TimeZone.getDefault());
        String filename = "photo_" + timeStampFormat.format(new Date()) + ".jpg";

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/JPEG");
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

        // From Q onward the location is given as a relative path under Pictures. Older versions
        // need an absolute DATA path under DCIM/Camera, and that folder is created if missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        } else {
            File parent = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Camera");
            if (!parent.exists()) parent.mkdir();
            values.put(MediaStore.Images.Media.DATA, parent.getAbsolutePath() + "/" + filename);
        }
        ContentResolver resolver = context.getContentResolver();
        // insert can return null; os then stays null and the method returns null.
        Uri insertUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        OutputStream os = null;
        try {
            if (insertUri != null) {
                os = resolver.openOutputStream(insertUri);
            }
            if (os != null) {
                // The result of compress is not checked, so the Uri is returned whenever the
                // stream opened.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, os);
                return insertUri;
            }
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            // Runs on every path, and close errors are swallowed so the chosen return value
            // stands.
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
