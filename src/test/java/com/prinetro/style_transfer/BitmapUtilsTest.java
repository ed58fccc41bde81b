/*
 * Marks a 1600x1200 photo's file as turned 90 degrees through its EXIF data. It then checks that
 * BitmapUtils reports that rotation and decodes the photo upright with its longest side at 1200. A
 * URI with no row decodes to null.
 */
package com.prinetro.style_transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import com.prinetro.style_transfer.h.BitmapUtils;

import org.junit.Test;

public class BitmapUtilsTest extends AppTest {

    @Test
    public void photoIsTurnedByItsExifOrientationAndScaledToTheLongestSide() throws Exception {
        Uri photo = AppHost.addPhoto("DCIM/Camera", "turned.jpg", Color.BLUE, 1600, 1200);
        String path;
        try (Cursor cursor = AppHost.app().getContentResolver().query(photo,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            // The DATA column gives the path of the file the media provider wrote, which
            // ExifInterface needs to rewrite the tag in place.
            path = cursor.getString(0);
        }
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        assertEquals(90, BitmapUtils.getExifRotation(AppHost.app(), photo));
        Bitmap bitmap = BitmapUtils.decodeScaledBitmap(AppHost.app(), photo, 1200);
        // Turned, 1600x1200 becomes 1200x1600; scaling the 1600 side to 1200 is a factor of 0.75,
        // giving 900x1200.
        assertEquals(900, bitmap.getWidth());
        assertEquals(1200, bitmap.getHeight());
        assertNull(BitmapUtils.decodeScaledBitmap(AppHost.app(), Uri.parse("content://media/external/images/media/9"), 1200));
    }
}
