/*
 * Checks a picked document, asks the API for an upload ticket, then sends the document's bytes to
 * the address the ticket names, on a thread started per call. doUpload checks the name, size and
 * MIME type through the ContentResolver and rejects the document before any request if one is
 * missing, zero or unsupported. It then POSTs a form-encoded ticket request to the base address
 * from Settings plus the ticket path and reads upload_url from the JSON reply. The bytes go in a
 * RequestBody that reads the document afresh and reports each chunk through ProgressCallback. Each
 * failure is mapped to one localized onError message, and the run ends in exactly one onSuccess or
 * onError call. The other static helpers read a document's name and a scaled thumbnail and take or
 * release persistable read access.
 */
package com.galdalio.iris;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

import org.json.JSONObject;

/** Reads picked documents and uploads them: an upload ticket from the API, then the bytes. */
final class UploadHelper {

    private static final String LOGTAG = "UploadHelper";

    /** IrisApi's client, sharing its connections, with longer read and write timeouts for files. */
    private static final OkHttpClient sHttpClient = IrisApi.sHttpClient.newBuilder()
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    /**
     * Its methods are called on the upload thread, not the main thread.
     */
    interface ProgressCallback {
        void onSuccess(String message);

        /** Returning false aborts the upload. */
        boolean onProgress(long progress, long size);

        void onError(String message);
    }

    private UploadHelper() {}

    /** The document's display name, or null. */
    static String getDisplayName(ContentResolver resolver, Uri uri) {
        // Only the display name column is asked for. The cursor is closed by try-with-resources,
        // and a null cursor or an empty result gives null.
        try (Cursor cursor = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            Log.w(LOGTAG, "no display name for " + uri + ": " + e);
        }
        return null;
    }

    /** The size in bytes, or -1 when unknown. */
    private static long getSize(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[] {OpenableColumns.SIZE}, null, null, null)) {
            // The size column may be null when the provider doesn't know it, and that case is
            // reported as -1 too.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            Log.w(LOGTAG, "no size for " + uri + ": " + e);
        }
        return -1;
    }

    /** An image that fits in size, or null when the document isn't a readable image. */
    static Bitmap getThumbnail(ContentResolver resolver, Uri uri, Point size) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass: only the bounds are decoded, so no pixels are allocated. An undecodable
            // stream leaves outWidth and outHeight at or below zero.
            options.inJustDecodeBounds = true;
            try (InputStream in = resolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // The sample size doubles while the next halving still covers size in both dimensions.
            // For a 4000x3000 image and size 500x400 it goes 1, 2, 4 and stops before 8, because
            // 3000/8 = 375 is below 400. The decode is then about 1000x750.
            while (options.outWidth / (options.inSampleSize * 2) >= size.x
                    && options.outHeight / (options.inSampleSize * 2) >= size.y) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap;
            try (InputStream in = resolver.openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) {
                return null;
            }
            // The scale is capped at 1, so a smaller image is never enlarged. Continuing the
            // example, min(500/1000, 400/750) = 0.5 gives 500x375.
            float scale = Math.min(1f, Math.min((float) size.x / bitmap.getWidth(), (float) size.y / bitmap.getHeight()));
            if (scale >= 1f) {
                return bitmap;
            }
            // Math.max(1, ...) keeps a very thin image from rounding to a zero side, which
            // createScaledBitmap would reject.
            return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        } catch (Exception e) {
            Log.w(LOGTAG, "no thumbnail for " + uri + ": " + e);
            return null;
        }
    }

    static void takePersistablePermissions(ContentResolver resolver, Intent data) {
        try {
            // Any failure is swallowed, so a pick whose grant can't be persisted goes on without
            // persistent access.
            resolver.takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {}
    }

    static void releasePersistablePermissions(ContentResolver resolver, Uri uri) {
        try {
            resolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {}
    }

    /**
     * Uploads the document off the main thread. The callback is called on that thread and ends in
     * onSuccess or onError.
     */
    static void upload(final Context context, final Uri uri, final String username, final String password,
            final String author, final String title, final boolean useLocation, final String customData,
            final ProgressCallback callback) {
        // Each call starts its own thread and nothing queues calls, so two uploads run side by
        // side.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The application context is passed so the long-running thread holds no reference
                // to the calling activity.
                doUpload(context.getApplicationContext(), uri, username, password, author, title, useLocation,
                        customData, callback);
            }
        }, "upload").start();
    }

    private static void doUpload(Context context, final Uri uri, String username, String password, String author,
            String title, boolean useLocation, String customData, final ProgressCallback callback) {
        final ContentResolver resolver = context.getContentResolver();
        final String fileName = getDisplayName(resolver, uri);
        final long size = getSize(resolver, uri);
        final String type = resolver.getType(uri);
        if (fileName == null) {
            callback.onError(context.getString(R.string.upload_error_could_not_open_uri, uri));
            return;
        }
        if (size < 0) {
            callback.onError(context.getString(R.string.upload_error_unknown_file_size));
            return;
        }
        if (size == 0) {
            callback.onError(context.getString(R.string.upload_error_file_no_content));
            return;
        }
        if (type == null || !(type.startsWith("image/") || type.startsWith("video/"))) {
            callback.onError(context.getString(R.string.upload_error_unsupported_file_type, type));
            return;
        }

        // Ask for a ticket that says where the bytes go.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("username", username);
        parameters.put("password", password);
        parameters.put("author", author);
        parameters.put("title", title);
        parameters.put("file_name", fileName);
        parameters.put("file_size", String.valueOf(size));
        parameters.put("content_type", type);
        parameters.put("custom_data", customData);
        // Coordinates are sent only when asked for and a last known location exists; otherwise
        // both fields are left out.
        final Location location = useLocation ? lastKnownLocation(context) : null;
        if (location != null) {
            parameters.put("latitude", String.valueOf(location.getLatitude()));
            parameters.put("longitude", String.valueOf(location.getLongitude()));
        }
        Request ticketRequest = new Request.Builder()
                .url(Settings.getInstance(context).getApiBaseUrl() + "/api/client/upload_ticket")
                .post(RequestBody.create(IrisApi.getEncodedQuery(parameters), IrisApi.URL_ENCODED))
                .build();
        String uploadUrl;
        // An empty body leaves json null and falls to the unexpected-response error with the HTTP
        // code. A non-JSON body throws a JSONException, caught below, which reports code 0. A 500
        // reply carrying error.message reports that message. A 200 reply without upload_url also
        // goes through the error checks.
        try (Response response = sHttpClient.newCall(ticketRequest).execute()) {
            String body = response.body().string();
            JSONObject json = body.isEmpty() ? null : new JSONObject(body);
            JSONObject error = json == null ? null : json.optJSONObject("error");
            if (response.code() == 200 && json != null && !json.optString("upload_url").isEmpty()) {
                uploadUrl = json.optString("upload_url");
            } else if (error != null && !error.optString("message").isEmpty()) {
                callback.onError(context.getString(R.string.upload_error_ticket_server_message, error.optString("message")));
                return;
            } else {
                callback.onError(context.getString(R.string.upload_error_unexpected_ticket_server_response, response.code()));
                return;
            }
        } catch (IOException e) {
            // IOException covers failed connections and the 60-second timeouts.
            callback.onError(context.getString(R.string.upload_error_no_response_from_ticket_server));
            return;
        } catch (Exception e) {
            callback.onError(context.getString(R.string.upload_error_unexpected_ticket_server_response, 0));
            return;
        }

        // Send the bytes, reporting progress as they go.
        RequestBody fileBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse(type);
            }

            @Override
            public long contentLength() {
                return size;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                try (InputStream in = resolver.openInputStream(uri)) {
                    if (in == null) {
                        throw new IOException("can't open " + uri);
                    }
                    byte[] buffer = new byte[8192];
                    long sent = 0;
                    int read;
                    // Each read asks for at most size - sent bytes, so a document longer than its
                    // reported size is cut off there. For a size of 10000, the chunks are 8192
                    // then 1808.
                    while (sent < size && (read = in.read(buffer, 0, (int) Math.min(buffer.length, size - sent))) != -1) {
                        sink.write(buffer, 0, read);
                        sent += read;
                        if (!callback.onProgress(sent, size)) {
                            throw new IOException("upload aborted");
                        }
                    }
                    // A document that ends early fails the request instead of sending fewer bytes
                    // than the declared length.
                    if (sent != size) {
                        throw new IOException("file is shorter than its size");
                    }
                }
            }
        };
        Request uploadRequest = new Request.Builder().url(uploadUrl).post(fileBody).build();
        try (Response response = sHttpClient.newCall(uploadRequest).execute()) {
            // Only exactly 200 counts as success; any other code, 201 included, is reported with
            // its number.
            if (response.code() == 200) {
                callback.onSuccess(context.getString(R.string.upload_file_upload_complete, fileName));
            } else {
                callback.onError(context.getString(R.string.upload_error_upload_server_code, response.code()));
            }
        } catch (IOException e) {
            // IOExceptions thrown in writeTo land here too: a user abort, a short file or an
            // unopenable document all report network failure.
            callback.onError(context.getString(R.string.upload_error_network_failure));
        }
    }

    private static Location lastKnownLocation(Context context) {
        // Without the fine location permission, null is returned before LocationManager is
        // touched.
        if (!Utils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return null;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // GPS is tried first, then the network provider; both can give null, which leaves the
        // coordinates out.
        return location != null ? location : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }
}
