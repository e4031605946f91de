/*
 * Tests the viewfinder screen. host.logIn yields a ViewfinderActivity; tests click its buttons or
 * call its observer callbacks directly, then check its views and the state of its mBroadcaster.
 * Device capabilities are set with ShadowCamera and package-manager features before a fresh
 * viewfinder is started. The media store is queried to find recordings and photos the app wrote.
 */
package com.galdalio.iris;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdalio.broadcaster.BroadcastStatus;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViewfinderTest {

    @Rule public final HostRule host = new HostRule();

    private static View view(ViewfinderActivity viewfinder, int id) {
        return viewfinder.findViewById(id);
    }

    private static void addCameras(int count) {
        for (int i = 0; i < count; i++) {
            // Registers camera ids 0 through count minus 1, each with default camera info.
            ShadowCamera.addCameraInfo(i, new Camera.CameraInfo());
        }
    }

    private static void goLive(ViewfinderActivity viewfinder) {
        view(viewfinder, R.id.BroadcastButton).performClick();
        // Both the broadcaster status and the live indicator are awaited, so later steps see a
        // screen that is fully live.
        HostRule.waitFor(() -> viewfinder.mBroadcaster.getStatus() == BroadcastStatus.CAPTURING
                && view(viewfinder, R.id.LiveIndicatorLayout).getVisibility() == View.VISIBLE);
    }

    private static int count(Cursor cursor) {
        // The cursor is closed after counting, so callers can pass a query result straight in.
        try (Cursor c = cursor) {
            return c.getCount();
        }
    }

    @Test
    public void modeSelectorSwitchesModesAndOpensUploadAndSettings() {
        ViewfinderActivity viewfinder = host.logIn();
        LiveModeFragment live = (LiveModeFragment) viewfinder.getFragmentManager().findFragmentByTag(LiveModeFragment.TAG);
        assertNotNull(live);
        // Live mode starts locked to sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, viewfinder.getRequestedOrientation());
        view(viewfinder, R.id.PhotoModeButton).performClick();
        HostRule.waitFor(() -> viewfinder.getFragmentManager().findFragmentByTag(PhotoModeFragment.TAG) != null);
        // Switching to photo mode removes the live fragment rather than hiding it.
        assertNull(viewfinder.getFragmentManager().findFragmentByTag(LiveModeFragment.TAG));
        // A late IDLE report reaching the destroyed and detached live fragment changes nothing.
        live.onConnectionStatusChange(BroadcastStatus.IDLE);
        view(viewfinder, R.id.LiveModeButton).performClick();
        HostRule.waitFor(() -> viewfinder.getFragmentManager().findFragmentByTag(LiveModeFragment.TAG) != null);

        view(viewfinder, R.id.UploadModeButton).performClick();
        // Upload and settings open as separate activities; getNextStartedActivity removes each
        // intent as it is read.
        assertEquals(UploadModeActivity.class.getName(),
                shadowOf(viewfinder).getNextStartedActivity().getComponent().getClassName());
        view(viewfinder, R.id.SettingsButton).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(viewfinder).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void broadcastStartsWithIngestCredentialsAndSettingsThenStops() throws Exception {
        ViewfinderActivity viewfinder = host.logIn();
        host.mSettings.setLiveTitle("Evening news");
        goLive(viewfinder);
        assertEquals("Stop", view(viewfinder, R.id.BroadcastButton).getContentDescription());
        // The ingest username begins with the login followed by a dash, and the custom data JSON
        // carries the login itself.
        assertTrue(viewfinder.mBroadcaster.getUsername().startsWith("demo-"));
        assertFalse(viewfinder.mBroadcaster.getPassword().isEmpty());
        assertEquals("Demo Reporter", viewfinder.mBroadcaster.getAuthor());
        assertEquals("Evening news", viewfinder.mBroadcaster.getTitle());
        assertEquals("demo", new JSONObject(viewfinder.mBroadcaster.getCustomData()).getString("username"));
        // With default settings, high video and audio are on; geotag and talkback mixing are off.
        assertTrue(viewfinder.mBroadcaster.getVideoHigh() && viewfinder.mBroadcaster.getAudio());
        assertFalse(viewfinder.mBroadcaster.getGeotag() || viewfinder.mBroadcaster.getTalkbackMixin());

        // A second click stops the broadcast, hides the live indicator and restores the button's
        // label.
        view(viewfinder, R.id.BroadcastButton).performClick();
        HostRule.waitFor(() -> view(viewfinder, R.id.LiveIndicatorLayout).getVisibility() == View.GONE);
        assertEquals(BroadcastStatus.IDLE, viewfinder.mBroadcaster.getStatus());
        assertEquals("Go live", view(viewfinder, R.id.BroadcastButton).getContentDescription());
    }

    @Test
    public void refusedIngestCredentialsLogOut() {
        ViewfinderActivity viewfinder = host.logIn();
        // The stored token is replaced with one the server refuses; going live then shows the
        // server's message, clears the token and opens the login screen.
        host.mSettings.storeIrisCredentials("demo", "not-a-token");
        view(viewfinder, R.id.BroadcastButton).performClick();
        HostRule.waitFor(() -> "Login failed: Invalid token".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(BroadcastStatus.IDLE, viewfinder.mBroadcaster.getStatus());
        assertTrue(host.mSettings.getIrisToken().isEmpty());
        assertEquals(LoginActivity.class, HostRule.follow(viewfinder).getClass());
    }

    @Test
    public void titleDialogStoresTheTitleAndGivesItToTheBroadcast() {
        ViewfinderActivity viewfinder = host.logIn();
        goLive(viewfinder);
        // The title is changed after going live, and the dialog is prefilled from the setting when
        // it opens.
        host.mSettings.setLiveTitle("Old");
        view(viewfinder, R.id.TitleButton).performClick();
        HostRule.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText title = dialog.findViewById(R.id.BroadcastTitleEditText);
        assertEquals("Old", title.getText().toString());
        title.setText("Flood update");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming stores the title and also passes it to the running broadcaster.
        HostRule.waitFor(() -> "Flood update".equals(host.mSettings.getLiveTitle()));
        assertEquals("Flood update", viewfinder.mBroadcaster.getTitle());
    }

    @Test
    public void chatAndStreamHealthFromTheObserverShow() {
        ViewfinderActivity viewfinder = host.logIn();
        // Called directly, as the observer would; 42 is shown as "Stream health 42%".
        viewfinder.onStreamHealthUpdate(42);
        assertEquals("Stream health 42%", ((TextView) view(viewfinder, R.id.StreamHealthTextView)).getText().toString());
        // The chat button stays disabled until a message arrives; the notice then counts one
        // unread message and hides when the chat is opened.
        assertFalse(view(viewfinder, R.id.ChatButton).isEnabled());
        viewfinder.onChatMessage("Hello studio");
        TextView notice = (TextView) view(viewfinder, R.id.ChatNoticeTextView);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals("1", notice.getText().toString());
        view(viewfinder, R.id.ChatButton).performClick();
        ListView chat = (ListView) view(viewfinder, R.id.ChatListView);
        assertEquals(View.VISIBLE, chat.getVisibility());
        assertEquals("Hello studio", chat.getAdapter().getItem(0).toString());
        assertEquals(View.GONE, notice.getVisibility());
    }

    @Test
    public void talkbackRequestIsAcceptedAndStopped() {
        ViewfinderActivity viewfinder = host.logIn();
        goLive(viewfinder);
        // The dialog joins the requester's name and message into one line; accepting shows the
        // stop button, and stopping hides it again.
        viewfinder.onTalkbackRequest(7, "Ann", "a question");
        HostRule.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ann wants to talk to you: a question", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HostRule.waitFor(() -> view(viewfinder, R.id.TalkbackStopButton).getVisibility() == View.VISIBLE);
        view(viewfinder, R.id.TalkbackStopButton).performClick();
        HostRule.waitFor(() -> view(viewfinder, R.id.TalkbackStopButton).getVisibility() == View.GONE);
    }

    @Test
    public void cameraSwitchAndTorchFollowTheDevice() {
        ViewfinderActivity viewfinder = host.logIn();
        // With no cameras or flash registered, both the switch and torch buttons are hidden.
        assertEquals(View.GONE, view(viewfinder, R.id.SwitchCameraButton).getVisibility());
        assertEquals(View.GONE, view(viewfinder, R.id.TorchButton).getVisibility());

        addCameras(2);
        // Two cameras and a flash are registered before a second viewfinder starts, since the
        // first had already read the device; one switch moves from camera 0 to camera 1.
        shadowOf(host.mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ViewfinderActivity second = HostRule.start(ViewfinderActivity.class, null);
        assertEquals(View.VISIBLE, view(second, R.id.SwitchCameraButton).getVisibility());
        view(second, R.id.SwitchCameraButton).performClick();
        assertEquals(1, second.mBroadcaster.getCameraId());
        view(second, R.id.TorchButton).performClick();
        assertTrue(second.mBroadcaster.isTorchOn());
    }

    @Test
    public void rotationNoticeShowsWhileTheDeviceIsTurnedAwayFromTheLock() {
        ViewfinderActivity viewfinder = host.logIn();
        LiveModeFragment live = (LiveModeFragment) viewfinder.getFragmentManager().findFragmentByTag(LiveModeFragment.TAG);
        // A reading of 0 degrees with the display at ROTATION_90 shows the notice. Five readings
        // of 270 degrees are sent before the notice is expected hidden; fewer are not tested.
        live.onOrientationChanged(0, Surface.ROTATION_90);
        assertEquals(View.VISIBLE, view(viewfinder, R.id.RotationNoticeOverlay).getVisibility());
        for (int i = 0; i < 5; i++) {
            live.onOrientationChanged(270, Surface.ROTATION_90);
        }
        assertEquals(View.GONE, view(viewfinder, R.id.RotationNoticeOverlay).getVisibility());
    }

    @Test
    public void recordSwitchRecordsTheBroadcastIntoTheMediaStore() {
        addCameras(1);
        // The record setting is written under its key before logIn, so the viewfinder reads it on
        // start.
        android.preference.PreferenceManager.getDefaultSharedPreferences(host.mApp).edit().putBoolean("record", true).commit();
        // A name that matches the query's pattern but has no number is skipped.
        ContentValues other = new ContentValues();
        other.put(MediaStore.MediaColumns.DISPLAY_NAME, "MOV_trip.mp4");
        host.mApp.getContentResolver().insert(MediaStore.Video.Media.getContentUri("external_primary"), other);
        ViewfinderActivity viewfinder = host.logIn();
        goLive(viewfinder);
        view(viewfinder, R.id.BroadcastButton).performClick();
        // Counting only rows with a size above zero leaves out the sizeless entry inserted above,
        // so exactly one row means the broadcast's recording was written.
        HostRule.waitFor(() -> count(host.mApp.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.MediaColumns.SIZE + " > 0", null, null)) == 1);
    }

    @Test
    public void photoIsTakenShownInPhotoModeAndOpensUploadMode() {
        // Read permission is granted so photo mode can show the photo just taken.
        shadowOf(host.mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ViewfinderActivity viewfinder = host.logIn();
        view(viewfinder, R.id.PhotoModeButton).performClick();
        // The photo button exists only once the photo fragment has replaced live mode.
        HostRule.waitFor(() -> view(viewfinder, R.id.PhotoButton) != null);
        assertEquals(View.GONE, view(viewfinder, R.id.PhotoView).getVisibility());
        view(viewfinder, R.id.PhotoButton).performClick();
        HostRule.waitFor(() -> view(viewfinder, R.id.PhotoView).getVisibility() == View.VISIBLE);
        try (Cursor c = host.mApp.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE}, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The first photo taken into an empty store is named DSC_0001.jpg and has bytes.
            assertEquals("DSC_0001.jpg", c.getString(0));
            assertTrue(c.getLong(1) > 0);
        }
        view(viewfinder, R.id.PhotoView).performClick();
        Intent upload = shadowOf(viewfinder).getNextStartedActivity();
        assertEquals(UploadModeActivity.class.getName(), upload.getComponent().getClassName());
        // The upload screen receives the photo's content URI; it ends in 1 as the first row in the
        // store.
        assertEquals("content://media/external/images/media/1", upload.getStringExtra(UploadModeActivity.EXTRA_URI));
    }
}
