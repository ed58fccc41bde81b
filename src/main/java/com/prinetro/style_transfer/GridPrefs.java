/*
 * Keeps a few small app settings in one private SharedPreferences file named "grid_mix" and reads
 * each value when asked. Writes use apply(), which updates memory at once and disk in the
 * background. Callers use it for a launch counter, a gallery album id and flags that hide hints
 * once the user has acted.
 */
package com.prinetro.style_transfer;

import android.content.Context;

public class GridPrefs {
    
    public static String getGalleryAlbumId(Context context) {
        return context.getSharedPreferences("grid_mix", Context.MODE_PRIVATE)
                .getString("gallery_album_id", null);
    }

    /**
     * A null value removes the key instead of storing null, so the next read gets the getter's
     * null default.
     */
    public static void setGalleryAlbumId(Context context, String value) {
        if (value != null) {
            context.getSharedPreferences("grid_mix", Context.MODE_PRIVATE)
                    .edit().putString("gallery_album_id", value).apply();
        } else {
            context.getSharedPreferences("grid_mix", Context.MODE_PRIVATE)
                    .edit().remove("gallery_album_id").apply();
        }
    }

    /**
     * Returns 0 when nothing has been stored yet, which is how the first launch is recognised.
     */
    public static int getShowCount(Context context) {
        return context.getSharedPreferences("grid_mix", Context.MODE_PRIVATE)
                .getInt("show_count", 0);
    }

    public static void setShowCount(Context context, int count) {
        context.getSharedPreferences("grid_mix", Context.MODE_PRIVATE)
                .edit().putInt("show_count", count).apply();
    }

    /**
     * The show flags default to true, so a hint appears until its hide method writes false; this
     * class has no method that sets them back to true.
     */
    public static void hideMainTips(Context context) {
        context.getSharedPreferences("grid_mix", Context.MODE_PRIVATE)
                .edit().putBoolean("show_main_tips", false).apply();
    }

    public static void hideTemplateFilter(Context context) {
        context.getSharedPreferences("grid_mix", Context.MODE_PRIVATE)
                .edit().putBoolean("show_template_filter", false).apply();
    }

    /**
     * This class never writes "album_tip", so it reads true unless the key is set by other means.
     */
    public static boolean isAlbumTipEnabled(Context context) {
        return context.getSharedPreferences("grid_mix", Context.MODE_PRIVATE)
                .getBoolean("album_tip", true);
    }

    public static boolean shouldShowMainTips(Context context) {
        return context.getSharedPreferences("grid_mix", Context.MODE_PRIVATE)
                .getBoolean("show_main_tips", true);
    }

    public static boolean shouldShowTemplateFilter(Context context) {
        return context.getSharedPreferences("grid_mix", Context.MODE_PRIVATE)
                .getBoolean("show_template_filter", true);
    }

}
