/*
 * Stand-in for the device's media store (the "media" content provider that Android has and
 * Robolectric doesn't). The launcher and the tests register it for the authority "media", as
 * Android would. Its entries live in an SQLite table and their bytes in real files in a folder of
 * the app's files. URIs are content://media/<volume>/<images|video>/media[/<id>]; every volume is
 * the same store, and a collection hides pending entries, as Android's does.
 */
package com.galdalio.iris.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = "media";

    private SQLiteDatabase mDb;
    private File mDir;

    @Override
    public boolean onCreate() {
        mDir = new File(getContext().getFilesDir(), "media");
        mDir.mkdirs();
        mDb = SQLiteDatabase.openOrCreateDatabase(new File(mDir, "media.db"), null);
        mDb.execSQL("CREATE TABLE IF NOT EXISTS media (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL, "
                + "_display_name TEXT, datetaken INTEGER, orientation INTEGER DEFAULT 0, _size INTEGER DEFAULT 0, "
                + "is_pending INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public void shutdown() {
        mDb.close();
    }

    /** The selection that picks what uri names, ANDed with the caller's. */
    private static String where(Uri uri, String selection) {
        String where = isItem(uri) ? "kind = ? AND _id = ?" : "kind = ?";
        return selection == null || selection.isEmpty() ? where : where + " AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        args.add(kind(uri));
        if (isItem(uri)) {
            args.add(uri.getLastPathSegment());
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }

    private static String kind(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 3 || !"media".equals(segments.get(2))
                || !("images".equals(segments.get(1)) || "video".equals(segments.get(1)))) {
            throw new IllegalArgumentException("Unknown media URI " + uri);
        }
        return segments.get(1);
    }

    private static boolean isItem(Uri uri) {
        return uri.getPathSegments().size() == 4;
    }

    private File file(long id) {
        return new File(mDir, String.valueOf(id));
    }

    private long[] ids(Uri uri, String selection, String[] selectionArgs) {
        try (Cursor c = mDb.query("media", new String[] {"_id"}, where(uri, selection), whereArgs(uri, selectionArgs),
                null, null, null)) {
            long[] ids = new long[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                ids[i] = c.getLong(0);
            }
            return ids;
        }
    }

    /** Tells observers of uri and, as Android does, of the same path in the "external" volume. */
    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        List<String> segments = new ArrayList<>(uri.getPathSegments());
        if (!"external".equals(segments.get(0))) {
            segments.set(0, "external");
            getContext().getContentResolver().notifyChange(
                    uri.buildUpon().path(String.join("/", segments)).build(), null);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("kind", kind(uri));
        if (!row.containsKey(MediaColumns.DATE_TAKEN)) {
            row.put(MediaColumns.DATE_TAKEN, System.currentTimeMillis());
        }
        long id = mDb.insert("media", null, row);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String where = where(uri, selection);
        if (!isItem(uri)) {
            where = "is_pending = 0 AND " + where;
        }
        Cursor c = mDb.query("media", projection, where, whereArgs(uri, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /** Also takes each entry's size from its file. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        long[] ids = ids(uri, selection, selectionArgs);
        for (long id : ids) {
            ContentValues row = new ContentValues(values);
            row.put(MediaColumns.SIZE, file(id).length());
            mDb.update("media", row, "_id = ?", new String[] {String.valueOf(id)});
        }
        notifyChange(uri);
        return ids.length;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        long[] ids = ids(uri, selection, selectionArgs);
        for (long id : ids) {
            file(id).delete();
            mDb.delete("media", "_id = ?", new String[] {String.valueOf(id)});
        }
        notifyChange(uri);
        return ids.length;
    }

    @Override
    public String getType(Uri uri) {
        String kind = kind(uri);
        if (!isItem(uri)) {
            return "images".equals(kind) ? "vnd.android.cursor.dir/image" : "vnd.android.cursor.dir/video";
        }
        String type = null;
        try (Cursor c = mDb.query("media", new String[] {MediaColumns.DISPLAY_NAME}, where(uri, null),
                whereArgs(uri, null), null, null, null)) {
            if (c.moveToFirst() && c.getString(0) != null) {
                // The MIME type is guessed from the extension of the display name, with a fallback
                // by kind below; Android's media store instead returns the MIME type stored with
                // the entry.
                type = URLConnection.guessContentTypeFromName(c.getString(0));
            }
        }
        return type != null ? type : "images".equals(kind) ? "image/jpeg" : "video/mp4";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long[] ids = isItem(uri) ? ids(uri, null, null) : new long[0];
        if (ids.length != 1) {
            throw new FileNotFoundException("No media entry at " + uri);
        }
        return ParcelFileDescriptor.open(file(ids[0]), ParcelFileDescriptor.parseMode(mode));
    }
}
