/*
 * Tests the upload queue end to end. UploadService is built and started directly through
 * Robolectric and registered for bindService, UploadModeActivity binds to it, and files are
 * written into the media store through the content resolver. The rule's server stores each upload
 * and its metadata in a directory that uploaded() lists. Failures are forced by pointing the API
 * base URL at a closed loopback port or at a ServerSocket that accepts connections but never
 * answers, then waiting on task statuses. UploadHelper.upload is also called on its own to check
 * the message each failure ends with.
 */
package com.galdalio.iris;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @Rule public final HostRule host = new HostRule();

    /**
     * The controller is kept so tests can reach the running service and destroy it mid-upload.
     */
    private ServiceController<UploadService> service;
    /**
     * Built before each test by setUp.
     */
    private byte[] jpeg;

    /** Creates and starts the service and serves it to bindService, as Android would. */
    private UploadService startService() {
        // The service is created, then given one start command with flags 0 and start id 1.
        service = Robolectric.buildService(UploadService.class).create().startCommand(0, 1);
        // Registering the binder returned by onBind hands this same service to the activity's
        // bindService for the UploadService component.
        shadowOf(host.mApp).setComponentNameAndServiceForBindService(
                new ComponentName(host.mApp, UploadService.class), service.get().onBind(null));
        return service.get();
    }

    @Before
    public void setUp() {
        // A real JPEG is encoded from a solid 320 by 240 bitmap at quality 90, so uploads carry
        // true image bytes and a thumbnail can be decoded.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2196F3);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        jpeg = out.toByteArray();
    }

    /** Puts a file into the media store stand-in, as a camera or download would. */
    private Uri addMedia(String name, byte[] bytes) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // The row is inserted as pending, the bytes are written, and only then is markUriFinished
        // called, in the order a camera writes a file.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = host.mApp.getContentResolver().insert(MediaStore.Images.Media.getContentUri("external_primary"), values);
        try (OutputStream out = host.mApp.getContentResolver().openOutputStream(uri)) {
            out.write(bytes);
        }
        StorageUtils.markUriFinished(host.mApp, uri);
        return uri;
    }

    private UploadModeActivity uploadMode() {
        // Login comes first, since without it upload mode opens the login screen; the service is
        // started before the activity so that its bind finds it.
        host.logIn();
        startService();
        UploadModeActivity upload = HostRule.start(UploadModeActivity.class, null);
        // The queue's adapter is set only after the activity has bound to the service, so it is
        // awaited.
        HostRule.waitFor(() -> ((ListView) upload.findViewById(R.id.UploadQueue)).getAdapter() != null);
        return upload;
    }

    /** The files that the server stored: each upload, then its metadata. */
    private List<Path> uploaded() {
        try (Stream<Path> files = Files.list(host.mServer.getUploadDir())) {
            return files.sorted().collect(Collectors.toList());
        } catch (IOException e) {
            // The IOException is rethrown unchecked so uploaded() can be called inside waitFor
            // lambdas.
            throw new UncheckedIOException(e);
        }
    }

    private FileUploadTask.Status status(int index) {
        // Indexes the service's current task list, so indices shift when a task leaves it, for
        // example after a cancel.
        return service.get().getTasks().get(index).mStatus;
    }

    private FileUploadTaskView row(UploadModeActivity upload, int index) {
        ListView list = upload.findViewById(R.id.UploadQueue);
        // A new row view is built from the adapter with no view to reuse, so it shows the task's
        // current state.
        return (FileUploadTaskView) list.getAdapter().getView(index, null, list);
    }

    @Test
    public void uploadModeWithoutLoginOpensLoginScreen() {
        Activity upload = HostRule.start(UploadModeActivity.class, null);
        assertTrue(upload.isFinishing());
        assertEquals(LoginActivity.class, HostRule.follow(upload).getClass());
    }

    @Test
    public void chooseFileAsksForImagesAndVideosAndNoChoiceGivesToast() {
        UploadModeActivity upload = uploadMode();
        upload.findViewById(R.id.ChooseFileButton).performClick();
        // The chooser request is read off the started-for-result queue; receiveResult with the
        // same intent delivers the answer to that request.
        Intent choose = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, choose.getAction());
        assertEquals(Arrays.asList("image/*", "video/*"), Arrays.asList(choose.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        shadowOf(upload).receiveResult(choose, Activity.RESULT_CANCELED, null);
        assertEquals("No file chosen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedFileIsTitledAndItsBytesArriveWholeAtTheServer() throws Exception {
        // The live title is set first because the upload dialog fills its title field from it.
        host.mSettings.setLiveTitle("Harbour");
        UploadModeActivity upload = uploadMode();
        Uri uri = addMedia("harbour.jpg", jpeg);
        upload.findViewById(R.id.ChooseFileButton).performClick();
        Intent choose = shadowOf(upload).getNextStartedActivityForResult().intent;
        shadowOf(upload).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(uri));
        HostRule.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView name = dialog.findViewById(R.id.UploadFilenameTextView);
        ImageView thumbnail = dialog.findViewById(R.id.UploadPreviewImage);
        // The file name and thumbnail appear in the dialog later than the dialog itself, so both
        // are awaited.
        HostRule.waitFor(() -> name.getText().length() > 0 && thumbnail.getDrawable() != null);
        assertEquals("harbour.jpg", name.getText().toString());
        assertEquals("Harbour", ((EditText) dialog.findViewById(R.id.UploadTitleEditText)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for an empty queue as well as two stored files ensures the task has fully
        // finished, not just sent its bytes.
        HostRule.waitFor(() -> service.get().getTasks().isEmpty() && uploaded().size() == 2);
        // The stored file must equal the encoded JPEG byte for byte.
        assertArrayEquals(jpeg, Files.readAllBytes(uploaded().get(0)));
        String meta = Files.readString(uploaded().get(1));
        // The metadata text is the assertion message, so a failure shows what the server stored.
        assertTrue(meta, meta.contains("\"title\": \"Harbour\"") && meta.contains("\"author\": \"Demo Reporter\""));
    }

    @Test
    public void failedUploadShowsItsErrorIsNotQueuedTwiceAndRetries() throws Exception {
        UploadModeActivity upload = uploadMode();
        Uri uri = addMedia("quay.jpg", jpeg);
        // Nothing is expected to answer on loopback port 1, so the first request of the upload
        // fails with "No response from the login server".
        host.mSettings.setApiBaseUrl("http://127.0.0.1:1");
        // onUpload is called directly, skipping the chooser and the title dialog.
        upload.onUpload(uri, "quay.jpg", "Quay");
        HostRule.waitFor(() -> status(0) == FileUploadTask.Status.ERROR_WITH_MESSAGE);
        FileUploadTaskView row = row(upload, 0);
        assertEquals("No response from the login server",
                ((TextView) row.findViewById(R.id.FileUploadStatusText)).getText().toString());
        // The same URI is refused with a toast while its failed task is still queued, so only one
        // task remains.
        upload.onUpload(uri, "quay.jpg", "Quay");
        assertEquals("That file is already in the queue", ShadowToast.getTextOfLatestToast());
        assertEquals(1, service.get().getTasks().size());

        host.mSettings.setApiBaseUrl(host.mServer.getBaseUrl());
        // Retry runs the same task again, now against the restored server.
        row.findViewById(R.id.FileUploadRetryButton).performClick();
        HostRule.waitFor(() -> service.get().getTasks().isEmpty() && uploaded().size() == 2);
    }

    @Test
    public void atMostTwoUploadsRunAtOnceAndCancelRemovesARow() throws Exception {
        UploadModeActivity upload = uploadMode();
        // The socket is never accepted from, so connections queue in its backlog of 10 and uploads
        // stay in UPLOADING without a reply.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            host.mSettings.setApiBaseUrl("http://127.0.0.1:" + silent.getLocalPort());
            // Trace with three files: tasks 0 and 1 become UPLOADING and task 2 stays IDLE,
            // showing that at most two run at once.
            for (int i = 1; i <= 3; i++) {
                upload.onUpload(addMedia("shot" + i + ".jpg", jpeg), "shot" + i + ".jpg", "Shot");
            }
            HostRule.waitFor(() -> status(1) == FileUploadTask.Status.UPLOADING);
            assertEquals(FileUploadTask.Status.UPLOADING, status(0));
            assertEquals(FileUploadTask.Status.IDLE, status(2));
            assertEquals("Connecting as demo",
                    ((TextView) row(upload, 0).findViewById(R.id.FileUploadStatusText)).getText().toString());

            // Cancelling row 0 removes the first task: shot2 moves to index 0 and shot3, now index
            // 1, starts uploading, which the wait below observes.
            row(upload, 0).findViewById(R.id.FileUploadCancelButton).performClick();
            HostRule.waitFor(() -> status(1) == FileUploadTask.Status.UPLOADING);
            assertEquals(2, service.get().getTasks().size());
            assertEquals("shot2.jpg", service.get().getTasks().get(0).mFileName);
            // The list's adapter shrinks to two rows along with the service's task list.
            assertEquals(2, upload.<ListView>findViewById(R.id.UploadQueue).getAdapter().getCount());
        }
        // The two left fail once the silent server is gone; their replies are awaited here so
        // that none reaches the next test's start.
        HostRule.waitFor(() -> status(0) == FileUploadTask.Status.ERROR_WITH_MESSAGE
                && status(1) == FileUploadTask.Status.ERROR_WITH_MESSAGE);
    }

    @Test
    public void rowShowsProgressInThousandths() throws Exception {
        UploadModeActivity upload = uploadMode();
        // A task is built outside the queue and its fields set by hand, so the row's rendering is
        // tested alone.
        FileUploadTask task = new FileUploadTask(service.get(), addMedia("a.jpg", jpeg), "A", "a.jpg", "demo", false, 0);
        task.mStatus = FileUploadTask.Status.UPLOADING;
        task.mProgress = 250;
        task.mSize = 1000;
        FileUploadTaskView row = (FileUploadTaskView) upload.getLayoutInflater().inflate(R.layout.file_upload, null);
        row.setTask(task);
        // Progress 250 of size 1000 is a quarter, shown as 250 on a bar counted in thousandths.
        assertEquals(250, ((ProgressBar) row.findViewById(R.id.FileUploadProgressBar)).getProgress());
    }

    @Test
    public void queueIsSavedAndRestoredOnTheNextStart() throws Exception {
        uploadMode();
        Uri uri = addMedia("pier.jpg", jpeg);
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            host.mSettings.setApiBaseUrl("http://127.0.0.1:" + silent.getLocalPort());
            // Against the silent server this task never finishes, so it is still in the queue when
            // the service is destroyed.
            service.get().add(new FileUploadTask(service.get(), uri, "Pier", "pier.jpg", "demo", false, 1));
            // The queue is saved as JSON in the app's files directory; the wait ends once the file
            // names the task.
            File saved = host.mApp.getFileStreamPath("upload_task_list.json");
            HostRule.waitFor(() -> saved.exists() && StorageUtils.readFile(saved).contains("pier.jpg"));
            // Stopped mid-upload, as when the system ends the service.
            service.destroy();
        }

        // The base URL is restored before a new service starts; that service reads the saved queue
        // and completes the upload.
        host.mSettings.setApiBaseUrl(host.mServer.getBaseUrl());
        startService();
        HostRule.waitFor(() -> uploaded().size() == 2);
        // The metadata of the restored upload names the original file.
        assertTrue(Files.readString(uploaded().get(1)).contains("\"file_name\": \"pier.jpg\""));
    }

    @Test
    public void taskQueuedUnderAnotherLoginIsRefused() throws Exception {
        uploadMode();
        // The task carries a login other than the one now logged in, so the service refuses it
        // with an error rather than uploading.
        service.get().add(new FileUploadTask(service.get(), addMedia("b.jpg", jpeg), "B", "b.jpg", "alice", false, 0));
        HostRule.waitFor(() -> status(0) == FileUploadTask.Status.ERROR_WITH_MESSAGE);
        assertEquals("Log in as alice to upload this file", service.get().getTasks().get(0).mErrorMessage);
    }

    /** Runs UploadHelper.upload and returns how it ended. */
    private String uploadEnd(Uri uri, String username, String password) {
        // Collects whichever callback ends the upload; the first entry is returned.
        List<String> end = new ArrayList<>();
        UploadHelper.upload(host.mApp, uri, username, password, "Author", "Title", false, "{}",
                new UploadHelper.ProgressCallback() {
                    @Override public void onSuccess(String message) { end.add(message); }
                    @Override public boolean onProgress(long progress, long size) { return true; }
                    @Override public void onError(String message) { end.add(message); }
                });
        HostRule.waitFor(() -> !end.isEmpty());
        return end.get(0);
    }

    @Test
    public void uploadEndsInTheStringOfEachFailure() throws Exception {
        // The bytes are a JPEG, yet the name ends in .txt, and the upload is refused as
        // text/plain, so the type follows the name.
        assertEquals("Files of type text/plain can't be uploaded", uploadEnd(addMedia("notes.txt", jpeg), "u", "p"));
        assertEquals("The file is empty", uploadEnd(addMedia("empty.jpg", new byte[0]), "u", "p"));
        ContentValues noSize = new ContentValues();
        noSize.put(MediaStore.MediaColumns.DISPLAY_NAME, "odd.jpg");
        // This row has a null size and no bytes written, which ends in "The file size is unknown".
        noSize.putNull(MediaStore.MediaColumns.SIZE);
        Uri odd = host.mApp.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, noSize);
        assertEquals("The file size is unknown", uploadEnd(odd, "u", "p"));

        Uri photo = addMedia("c.jpg", jpeg);
        // The rule's server refuses credentials "u" and "p", and its message follows "Upload
        // refused: ".
        assertEquals("Upload refused: Invalid stream credentials", uploadEnd(photo, "u", "p"));
        host.mSettings.setApiBaseUrl("http://127.0.0.1:1");
        // With no server on port 1, the upload ends with the upload server's no-response message.
        assertEquals("No response from the upload server", uploadEnd(photo, "u", "p"));
    }
}
