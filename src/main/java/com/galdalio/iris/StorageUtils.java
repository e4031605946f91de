/*
 * Picks numbered names for captured videos and images, and reads and writes whole text files.
 * There are two naming paths: getNextMediaFile scans the Iris folder under the public DCIM
 * directory, while getNextUri queries a MediaStore collection and inserts a pending entry. Both
 * take the highest number found after a four-character prefix and add one. An entry from
 * getNextUri is opened with getPFD and then either published with markUriFinished or removed with
 * deleteUri.
 */
package com.galdalio.iris;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.Locale;

// Collection of helper functions to store media files on the device.
final class StorageUtils {
    private static final String LOGTAG = "StorageUtils";
    private static final String VIDEO_PREFIX = "MOV_";
    private static final String VIDEO_SUFFIX = ".mp4";
    private static final String IMAGE_PREFIX = "DSC_";
    private static final String IMAGE_SUFFIX = ".jpg";

    private static File getNextMediaFile(String prefix, String suffix) {
        final File mediaDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // If the folders cannot be created, list below returns null and numbering starts at 1.
        mediaDir.mkdirs();
        final File irisDir = new File(mediaDir, "Iris");
        irisDir.mkdirs();
        final String[] list = irisDir.list(new FilenameFilter() {
            @Override public boolean accept(File dir, String name) {
                // Accepts names of at least 12 characters with '_' at index 3 and only digits from
                // index 4 up to the first dot, which must be at index 8 or later; the prefix
                // itself is not checked, so videos and images share one counter here.
                if (name.length() < 12) {
                    return false;
                }
                final int dot = name.indexOf('.');
                if (dot < 8) {
                    return false;
                }
                if (name.charAt(3) != '_') {
                    return false;
                }
                for (int i = 4; i < dot; i++) {
                    char c = name.charAt(i);
                    if (c < '0' || c > '9') {
                        return false;
                    }
                }
                return true;
            }
        });
        // Example: with MOV_0003.mp4 and DSC_0007.jpg present, next becomes 8 and a new video is
        // named MOV_0008.mp4; an empty or unreadable folder gives 0001.
        int next = 1;
        if (list != null && list.length > 0) {
            for (final String file : list) {
                final int dot = file.indexOf('.');
                final int number = Integer.parseInt(file.substring(4, dot));
                if (number >= next) {
                    next = number + 1;
                }
            }
        }
        // %04d pads to at least four digits but never cuts longer numbers, so after 9999 the name
        // becomes MOV_10000.mp4, which the filter still accepts.
        final String fileName = prefix + String.format(Locale.US, "%04d", next) + suffix;
        return new File(irisDir, fileName);
    }

    static File getNextVideoFile() {
        return getNextMediaFile(VIDEO_PREFIX, VIDEO_SUFFIX);
    }

    static File getNextImageFile() {
        return getNextMediaFile(IMAGE_PREFIX, IMAGE_SUFFIX);
    }

    /**
     * hasStoragePermission checks the same value, so the permission that is requested and the one
     * that is checked always match: read access from Android 10 (Q) on, write access before.
     */
    static String relevantStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return Manifest.permission.READ_EXTERNAL_STORAGE;
        } else {
            return Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
    }

    static boolean hasStoragePermission(Context context) {
        return Utils.hasPermission(context, relevantStoragePermission());
    }

    // Media files are created through MediaStore. Video and image files share
    // one name format so that they use the same counter.
    static Uri getNextImageUri(final Context context) {
        // The "external_primary" volume name selects the primary shared storage collection.
        return getNextUri(context, Images.Media.getContentUri("external_primary"), IMAGE_PREFIX, IMAGE_SUFFIX);
    }
    static Uri getNextVideoUri(final Context context) {
        return getNextUri(context, Video.Media.getContentUri("external_primary"), VIDEO_PREFIX, VIDEO_SUFFIX);
    }

    static ParcelFileDescriptor getPFD(final Context context, final Uri uri) {
        try {
            // Mode "rwt" opens for reading and writing and truncates any existing content; any
            // failure is logged and becomes null, so callers must check for null.
            return context.getApplicationContext().getContentResolver().openFileDescriptor(uri, "rwt");
        } catch (Exception e) {
            Log.w(LOGTAG, "couldn't open file descriptor for " + uri + " e: " + e);
            return null;
        }
    }

    static void markUriFinished(final Context context, final Uri uri) {
        final ContentValues values = new ContentValues();
        // Clearing IS_PENDING publishes the entry inserted by getNextUri; until then MediaStore
        // hides it from other apps.
        values.put(MediaColumns.IS_PENDING, 0);
        context.getApplicationContext().getContentResolver().update(uri, values, null, null);
    }

    static void deleteUri(final Context context, final Uri uri) {
        // Deleting a pending entry instead of finishing it keeps an unfinished file out of the
        // collection.
        context.getApplicationContext().getContentResolver().delete(uri, null, null);
    }

    private static Uri getNextUri(final Context context, final Uri collectionUri, final String prefix, final String suffix) {
        final ContentResolver resolver = context.getApplicationContext().getContentResolver();
        // Query for all existing video and image files.
        final Cursor cursor = resolver.query(
                collectionUri,
                new String[]{MediaColumns.DISPLAY_NAME},
                "(" + MediaColumns.DISPLAY_NAME + " LIKE ?) OR (" + MediaColumns.DISPLAY_NAME + " LIKE ?)",
                new String[]{ VIDEO_PREFIX + "%" + VIDEO_SUFFIX, IMAGE_PREFIX + "%" + IMAGE_SUFFIX },
                null
                );
        // Check the counter for each existing file and choose highest.
        final int nameColumn = cursor.getColumnIndex(MediaColumns.DISPLAY_NAME);
        // max starts at 0, so with no matching names the first file is 0001. Example: DSC_0004.jpg
        // and DSC_0012.jpg give max 12 and the new name DSC_0013.jpg.
        int max = 0;
        while (cursor.moveToNext()) {
            String displayName = cursor.getString(nameColumn);
            int dot = displayName.indexOf('.');
            // '_' in the LIKE patterns matches any character, so names such as "MOV_trip.mp4" or
            // "MOV.1.mp4" come back too. Those without a number before the dot are skipped.
            final int number;
            try {
                number = Integer.parseInt(displayName.substring(4, dot));
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                continue;
            }
            if (number >= max) {
                max = number;
            }
        }
        cursor.close();
        // Insert a pending file with incremented number in its name.
        final ContentValues values = new ContentValues();
        values.put(MediaColumns.DISPLAY_NAME, prefix + String.format(Locale.US, "%04d", max+1) + suffix);
        // The entry stays hidden until markUriFinished clears this flag; insert returns null if
        // the provider rejects the new row.
        values.put(MediaColumns.IS_PENDING, 1);
        return resolver.insert(collectionUri, values);
    }

    static String readFile(File in) {
        try {
            // The length only sizes the output buffer; reading goes on in 8192-byte chunks until
            // read returns -1, so the whole file is read even if its size differs.
            int length = (int)in.length();
            ByteArrayOutputStream outStream = new ByteArrayOutputStream(length);
            FileInputStream inStream = new FileInputStream(in);
            byte[] byteArray = new byte[8192];
            while (true) {
                int rd = inStream.read(byteArray, 0, 8192);
                if (rd == -1) {
                    break;
                }
                outStream.write(byteArray, 0, rd);
            }
            inStream.close();
            // Decoded with the platform default charset, the same one writeFile uses to encode.
            String str = outStream.toString();
            outStream.close();
            return str;
        } catch (Exception e) {}
        return null;
    }

    static void writeFile(File out, String content) {
        // Try-with-resources closes the stream even when write fails, but failures are not
        // reported to the caller.
        try (FileOutputStream outStream = new FileOutputStream(out)) {
            outStream.write(content.getBytes());
            outStream.flush();
        } catch (Exception e) {}
    }
}
