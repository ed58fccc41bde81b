// Stand-in for the device's media store (MediaStore.Images), which Robolectric does not provide:
// a ContentProvider for the authority "media" kept in SQLite. The start and the tests register it;
// the app's manifest does not name it.
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves content://media/external/images/media: queries (any projection SQLite can answer, such
 * as count(_id)), inserts that place the file under external storage at the given relative path
 * in a bucket named after its folder, as the real store does, and each row's file through
 * openFile. Other media tables are not kept: their queries answer null.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "images";
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, mime_type TEXT, datetaken INTEGER, date_modified INTEGER,"
                        + " relative_path TEXT, bucket_id TEXT, bucket_display_name TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static boolean isImages(Uri uri) {
        return uri.getPathSegments().contains("images") && uri.getPathSegments().contains("media");
    }

    private static boolean hasId(Uri uri) {
        return uri.getLastPathSegment().matches("\\d+");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!isImages(uri)) {
            return null;
        }
        // For a row uri the caller's selection is dropped and only the id filters, whereas the
        // platform's store applies both.
        if (hasId(uri)) {
            return helper.getReadableDatabase().query(TABLE, projection, "_id=?",
                    new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
        }
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Any uri given lands in the images table and gets back a uri under the external images
     * collection, whereas the platform's store inserts into the table the uri names.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (!row.containsKey(MediaStore.Images.Media.DATA)) {
            File folder = new File(Environment.getExternalStorageDirectory(),
                    values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
            row.put(MediaStore.Images.Media.DATA,
                    new File(folder, values.getAsString(MediaStore.Images.Media.DISPLAY_NAME)).getAbsolutePath());
        }
        File folder = new File(row.getAsString(MediaStore.Images.Media.DATA)).getParentFile();
        row.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(folder.getAbsolutePath().toLowerCase().hashCode()));
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder.getName());
        row.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        long id = helper.getWritableDatabase().insert(TABLE, null, row);
        return id < 0 ? null : ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor cursor = query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        try {
            if (cursor == null || !cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            File file = new File(cursor.getString(0));
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Every uri is typed image/jpeg here, while the platform's store answers a collection type or
     * the row's stored MIME type.
     */
    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app deletes no media");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app updates no media");
    }
}
