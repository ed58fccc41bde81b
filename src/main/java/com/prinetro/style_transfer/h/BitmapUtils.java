/*
 * Decodes images from content Uris at a bounded size and applies their EXIF rotation.
 * decodeScaledBitmap reads the rotation with getExifRotation and passes it on.
 * decodeScaledBitmapWithRotation reads the bounds, decodes a subsampled bitmap, then rotates and
 * shrinks it with one matrix, or only rotates it through rotateBitmap when no shrinking is needed.
 * A replaced intermediate bitmap is recycled, so callers must not keep using a bitmap they passed
 * in once a different one comes back.
 */
package com.prinetro.style_transfer.h;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.exifinterface.media.ExifInterface;

import com.prinetro.style_transfer.analytics.EventLogger;

import java.io.FileDescriptor;

public class BitmapUtils {
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
        return rotateBitmapWithMatrix(bitmap, rotation, new Matrix());
    }

    /**
     * A null bitmap or a rotation of 0 or less returns the input untouched. A supplied matrix has
     * its transform replaced by setRotate.
     */
    public static Bitmap rotateBitmapWithMatrix(Bitmap bitmap, int rotation, Matrix matrix) {
        if (bitmap != null && rotation > 0) {
            if (matrix == null) {
                matrix = new Matrix();
            }
            matrix.setRotate(rotation);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap can hand back the source itself, so the source is recycled only when a
            // distinct bitmap was made.
            if (rotatedBitmap != null && rotatedBitmap != bitmap) {
                bitmap.recycle();
                return rotatedBitmap;
            }
            return bitmap;
        } else {
            return bitmap;
        }
    }

    /**
     * Only the three pure rotations map to degrees. Flipped or transposed orientations, a missing
     * tag and any failure, such as an unreadable Uri, all yield 0.
     */
    public static int getExifRotation(Context context, Uri uri) {
        try {
            ParcelFileDescriptor parcelFileDescriptor =
                    context.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fd = parcelFileDescriptor.getFileDescriptor();
            ExifInterface exifInterface = new ExifInterface(fd);
            parcelFileDescriptor.close();

            int orientation =
                    exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    break;
            }

            return 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    public static Bitmap decodeScaledBitmap(Context context,
                                            Uri uri, int size) {
        int rotation = getExifRotation(context, uri);
        return decodeScaledBitmapWithRotation(context, uri, size, rotation);
    }

    public static Bitmap decodeScaledBitmapWithRotation(Context context,
                                                        Uri uri, int size, int rotation) {
        // size is the wanted length of the longest edge in pixels.
        if (size <= 0) {
            throw new IllegalArgumentException("size is error");
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only reads the dimensions into outWidth and outHeight and allocates no
        // pixels.
        options.inJustDecodeBounds = true;
        try {
            ParcelFileDescriptor parcelFileDescriptor =
                    context.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fd = parcelFileDescriptor.getFileDescriptor();
            BitmapFactory.decodeFileDescriptor(fd, null, options);
            parcelFileDescriptor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            EventLogger.logError(context, ex.getMessage());
        }
        Bitmap scaledBitmap = null;
        if (options.outWidth > 0 && options.outHeight > 0) {
            // Example: a 4000x3000 image with size 1024 gives floor(3.9) = 3. The decoder rounds a
            // sample size down to a power of two, so it decodes at 2000x1500.
            options.inSampleSize = (int) Math.floor(Math.max(options.outWidth, options.outHeight) / (float) size);
            // Images already smaller than size give 0 here, which is not a valid sample size.
            if (options.inSampleSize == 0) {
                options.inSampleSize = 1;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap = null;
            try {
                ParcelFileDescriptor parcelFileDescriptor =
                        context.getContentResolver().openFileDescriptor(uri, "r");
                FileDescriptor fd = parcelFileDescriptor.getFileDescriptor();
                bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
                parcelFileDescriptor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (bitmap == null) {
                return null;
            }
            // This is measured on the decoded bitmap. In the example, 1024/2000 = 0.512 brings the
            // long edge to 1024.
            float scale = size /
                    (float) Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (scale < 1) {
                Matrix matrix = new Matrix();
                if (rotation != 0) {
                    matrix.setRotate(rotation);
                }
                // The rotation is applied first and the scaling after it. Because the scale is
                // uniform, the order does not change the final size.
                matrix.postScale(scale, scale);
                scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), matrix, true
                );
            } else {
                // No shrinking is needed here. With a rotation of 0, rotateBitmap returns the
                // decoded bitmap itself.
                scaledBitmap = BitmapUtils.rotateBitmap(bitmap,
                        rotation);
            }

            // Frees the decoded bitmap once a separate result has replaced it.
            if (scaledBitmap != bitmap) {
                bitmap.recycle();
            }
            return scaledBitmap;
        } else {
            return null;
        }
    }
}
