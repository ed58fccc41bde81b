/*
 * Loads images into an AppCompatImageView through Glide. A string source can get an optional
 * rounded-corner transformation; a Uri is decoded to a fixed size and center-cropped. The nested
 * transformation converts its radius from dp to pixels once. It then redraws the bitmap through a
 * shader, clipped to a rounded rectangle.
 */
package com.prinetro.style_transfer.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class GlideLoaderView extends AppCompatImageView {
    public GlideLoaderView(@NonNull Context context) {
        super(context);
    }

    public GlideLoaderView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GlideLoaderView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * A radius of 0 makes the transformation return the bitmap unchanged.
     */
    public void loadImage(String imgUrl, @DrawableRes int placeholderResId) {
        loadRoundedImage(imgUrl, placeholderResId, 0);
    }

    /**
     * radius is in dp. The placeholder shows until the load finishes.
     */
    public void loadRoundedImage(String imgUrl, @DrawableRes int placeholderResId, int radius) {
        Glide.with(getContext())
                .load(imgUrl)
                .placeholder(placeholderResId)
                .transform(new RoundedCornersTransformation(radius))
                .into(this);
    }

    /**
     * override requests the given pixel size and centerCrop fills it, so the result has that size
     * with its edges cropped. No corner rounding is applied here.
     */
    public void loadUriImage(Uri uri, int widthPixels, int heightPixels, @DrawableRes int placeholderResId) {
        Glide.with(getContext())
                .load(uri)
                .override(widthPixels, heightPixels)
                .centerCrop()
                .placeholder(placeholderResId)
                .into(this);
    }

    public static class RoundedCornersTransformation extends BitmapTransformation {
        private float radius = 0f;

        public RoundedCornersTransformation(int dp) {
            // Uses the system display density, so 8 dp at density 3 becomes 24 px.
            radius = Resources.getSystem().getDisplayMetrics().density * dp;
        }

        @Override
        protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
            if (radius == 0) {
                return toTransform;
            }
            return roundCorners(pool, toTransform);
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {

        }

        private Bitmap roundCorners(BitmapPool pool, Bitmap source) {
            if (source == null) return null;
            // Reuses a same-size ARGB_8888 bitmap from Glide's pool when one is available. That
            // config has an alpha channel, so the area outside the rounded corners can stay
            // transparent.
            Bitmap bitmap = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            // The shader paints the source pixels at their own coordinates. Drawing a round rect
            // over the full bounds therefore copies the image and leaves only the areas outside
            // the corner curves undrawn.
            paint.setShader(new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
            paint.setAntiAlias(true);
            RectF rectF = new RectF(0f, 0f, source.getWidth(), source.getHeight());
            canvas.drawRoundRect(rectF, radius, radius, paint);
            return bitmap;
        }
    }
}
