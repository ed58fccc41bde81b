/*
 * Stateless helpers built on the system Resources: aspect-ratio fitting sizes, screen dimensions,
 * layout direction and dp-to-pixel conversion.
 */
package com.prinetro.style_transfer.h;

import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

public class ScreenUtils {
    /**
     * Returns the largest size with the target aspect ratio that fits inside the image, trying
     * full height first. Example: for 1000x800 and 16:9, w = 1422 is greater than 1000, so the
     * result is {1000, 563}.
     */
    public static int[] fitWidthHeight(int imageWidth, int imageHeight, float
            targetWidth, float targetHeight) {
        int w = Math.round(imageHeight * targetWidth / targetHeight);
        if (w > imageWidth) {
            return new int[]{imageWidth, Math.round(imageWidth * targetHeight
                    / targetWidth)};
        } else {
            return new int[]{w, imageHeight};
        }
    }

    /**
     * This is the same fit as fitWidthHeight but tries full width first. Example: for 1000x800 and
     * 1:1, h = 1000 is greater than 800, so the result is {800, 800}.
     */
    public static int[] fitHeightWidth(int imageWidth, int imageHeight, float
            targetWidth, float targetHeight) {
        int h = Math.round(imageWidth * targetHeight / targetWidth);
        if (h > imageHeight) {
            return new int[]{Math.round(imageHeight * targetWidth /
                    targetHeight), imageHeight};
        } else {
            return new int[]{imageWidth, h};
        }
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static boolean isRtl() {
        boolean rtl;
        // Layout direction exists only from API 17, so older devices always report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            rtl = Resources.getSystem().getConfiguration().getLayoutDirection()
                    == View.LAYOUT_DIRECTION_RTL;
        } else {
            rtl = false;
        }
        return rtl;
    }

    /**
     * 根据像素进行尺寸转换
     */
    public static int dipToPx(float dip) {
        final float scale = Resources.getSystem()
                .getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds positive values to the nearest pixel. Example: 20dp
        // at density 2.625 gives 52.5 + 0.5, which becomes 53.
        return (int) (dip * scale + 0.5f);
    }

    public static float dipToPxFloat(float dip) {
        return dip * getDisplayMetrics().density;
    }

    public static int dipToPxRound(float dip) {
        return Math.round(dipToPxFloat(dip));
    }

    public static DisplayMetrics getDisplayMetrics() {
        return Resources.getSystem().getDisplayMetrics();
    }
}
