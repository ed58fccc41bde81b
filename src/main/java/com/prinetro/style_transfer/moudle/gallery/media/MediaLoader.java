/*
 * Queries the device's external image store to build the album list and each album's photo list.
 * loadAlbums returns a synthetic "recent" entry with no bucket id, followed by one Album per
 * distinct bucket. Passing that null bucket id to loadPhotos selects every image, while a real
 * bucket id filters to that bucket. Both methods return an empty list when the query gives no
 * cursor.
 */
package com.prinetro.style_transfer.moudle.gallery.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import photo.edit.style.transfer.R;

public class MediaLoader {


    /**
     * Column order matters: loadPhotos reads index 0 as the int id, 1 as the file path and 2 as
     * the date taken.
     */
    private static final String[] PHOTO_COLUMNS = {MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN};

    /**
     * Index 0 is read as the bucket id and index 1 as the bucket's display name.
     */
    private static final String[] ALBUM_COLUMNS = {MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
    /**
     * Result order: the "recent" album first, then buckets in the order their most recently
     * modified image appears.
     */
    public static List<Album> loadAlbums(Context context) {
        Set<String> bucketIds = new HashSet<>();
        // One row per image, newest modification first, so a bucket's first row fixes its place in
        // the list.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ALBUM_COLUMNS, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
        List<Album> albums = new ArrayList<>();

        if (cursor == null) {
            return albums;
        }

        // Added before the scan with no bucket id, so it stays first and maps to the unfiltered
        // query in loadPhotos.
        Album recentAlbum = new Album();
        albums.add(recentAlbum);
        recentAlbum.setName(context.getString(R.string.recent));

        try {
            while (cursor.moveToNext()) {
                String bucketId = cursor.getString(0);
                // Every image in a bucket yields a row; only the first row creates an Album, and
                // later rows for the same id are skipped.
                if (bucketIds.contains(bucketId)) {
                    continue;
                }
                Album album = new Album();
                album.setBucketId(bucketId);
                album.setName(cursor.getString(1));
                albums.add(album);
                bucketIds.add(bucketId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        // Counts all external images with a single aggregate row; this total becomes the "recent"
        // album's count.
        Cursor countCursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"count(" + MediaStore.Images.Media._ID + ")"}, null, null, null);
        countCursor.moveToFirst();
        int count = countCursor.getInt(0);
        countCursor.close();
        recentAlbum.setCount(count);

        return albums;
    }

    /**
     * 按照拍摄日期进行排序
     */
    public static List<Photo> loadPhotos(Context context, String albumId) {

        Cursor cursor;
        ContentResolver resolver = context.getContentResolver();

        // A non-null id restricts rows to that bucket; null returns images from every bucket.
        if (albumId != null) {
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PHOTO_COLUMNS,
                    MediaStore.Images.Media.BUCKET_ID + "=?", new String[]{albumId},
                    MediaStore.Images.Media.DATE_TAKEN + " DESC, " + MediaStore.Images.Media._ID + " DESC");
        } else {
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PHOTO_COLUMNS, null, null,
                    MediaStore.Images.Media.DATE_TAKEN + " DESC, " + MediaStore.Images.Media._ID + " DESC");
        }

        List<Photo> photos = new ArrayList<>();

        if (cursor == null) {
            return photos;
        }

        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String path = cursor.getString(1);
            long taken = cursor.getLong(2);

            // Content URI is the collection URI plus the row id, e.g. id 42 gives the images
            // collection URI followed by "/42".
            Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id + "");

            Photo p = new Photo();
            p.setPath(path);
            p.setDateTaken(taken);
            p.setUri(uri);

            photos.add(p);
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return photos;
    }
}
