/*
 * Runs the camera screen: a Broadcaster drawing on the preview surface, a mode selector and one
 * mode fragment at a time in the controls area, live or photo. onCreate sends a user without a
 * stored token to logout before any view exists. It otherwise creates the Broadcaster with this
 * activity as its observer and adds the live fragment on a fresh start. Button clicks from the
 * fragments arrive in onClick. Fragments call back through ModeListener, and Broadcaster events
 * are forwarded to whichever mode fragment is attached, found by tag. mPictureUri and
 * mRecordingUri track media entries from their insertion until the Broadcaster reports success,
 * when they are marked finished, or failure, when they are deleted.
 */
package com.galdalio.iris;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.galdalio.broadcaster.BroadcastStatus;
import com.galdalio.broadcaster.Broadcaster;
import com.galdalio.broadcaster.TalkbackState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The launcher screen: the camera preview with the mode selector and one mode fragment, live or
 * photo. It drives the broadcaster for both modes and forwards what it reports to the fragments.
 */
public final class ViewfinderActivity extends Activity implements ModeListener, View.OnClickListener,
        TitleDialogFragment.TitleListener, TalkbackDialogFragment.ButtonListener, Broadcaster.Observer {

    private static final int PERMISSIONS_CODE = 1;

    private Settings mSettings;
    /**
     * Stays null when onCreate logs out early, which is why onPause checks it.
     */
    Broadcaster mBroadcaster;
    private OrientationEventListener mOrientationListener;
    /**
     * The media entry that the current broadcast records into, or null when it records nothing. It
     * is set in startBroadcast and cleared in onLocalRecordingDone.
     */
    private Uri mRecordingUri;
    /**
     * Non-null from the moment a picture is requested until onPictureTaken, and used to refuse a
     * second picture meanwhile.
     */
    private Uri mPictureUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettings = Settings.getInstance(this);
        // logout finishes this activity and starts the login screen. Returning here skips the
        // layout, so no Broadcaster or listener is created.
        if (mSettings.getIrisToken().isEmpty()) {
            logout();
            return;
        }
        setContentView(R.layout.activity_viewfinder);
        mBroadcaster = new Broadcaster(this, (SurfaceView) findViewById(R.id.PreviewSurfaceView), this);
        // The listener is enabled only when the live fragment reports creation and disabled when a
        // fragment pauses. It passes the sensor angle with the display's rotation.
        mOrientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                LiveModeFragment live = getLiveModeFragment();
                if (live != null) {
                    live.onOrientationChanged(orientation, getWindowManager().getDefaultDisplay().getRotation());
                }
            }
        };
        // After recreation the fragment manager restores the fragments itself, so adding them
        // again would duplicate them.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.ControlsWrapper, new LiveModeFragment(), LiveModeFragment.TAG)
                    .add(R.id.Viewfinder, new ModeSelectorFragment())
                    .commit();
        }
        requestMissingPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The token can be cleared while paused, by logging out in settings.
        if (mSettings.getIrisToken().isEmpty()) {
            logout();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is given up whenever the screen goes away, which ends a broadcast.
        if (mBroadcaster != null) {
            mBroadcaster.stopBroadcast();
        }
    }

    private void requestMissingPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                StorageUtils.relevantStoragePermission()}) {
            if (!Utils.hasPermission(this, permission)) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            Utils.requestPermissions(this, missing, PERMISSIONS_CODE);
        }
    }

    private LiveModeFragment getLiveModeFragment() {
        return (LiveModeFragment) getFragmentManager().findFragmentByTag(LiveModeFragment.TAG);
    }

    private PhotoModeFragment getPhotoModeFragment() {
        return (PhotoModeFragment) getFragmentManager().findFragmentByTag(PhotoModeFragment.TAG);
    }

    /**
     * Nothing happens when a fragment with the tag is already attached, so tapping the current
     * mode keeps its state and the new instance is dropped.
     */
    private void showMode(Fragment fragment, String tag) {
        if (getFragmentManager().findFragmentByTag(tag) == null) {
            getFragmentManager().beginTransaction().replace(R.id.ControlsWrapper, fragment, tag).commit();
        }
    }

    // Implement View.OnClickListener, for the fragments' buttons and the mode selector.
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.LiveModeButton:
            showMode(new LiveModeFragment(), LiveModeFragment.TAG);
            break;
        case R.id.PhotoModeButton:
            // The broadcast is stopped before the live controls are replaced, so none keeps
            // running without them.
            mBroadcaster.stopBroadcast();
            showMode(new PhotoModeFragment(), PhotoModeFragment.TAG);
            break;
        case R.id.UploadModeButton:
            startActivity(new Intent(this, UploadModeActivity.class));
            break;
        case R.id.SettingsButton:
            startActivity(new Intent(this, SettingsActivity.class));
            break;
        case R.id.BroadcastButton:
            // The button toggles: when idle, the live fragment begins the start; in any other
            // status, the broadcast is stopped.
            if (mBroadcaster.getStatus() == BroadcastStatus.IDLE) {
                LiveModeFragment live = getLiveModeFragment();
                if (live != null) {
                    live.initBroadcasting();
                }
            } else {
                mBroadcaster.stopBroadcast();
            }
            break;
        case R.id.TitleButton:
            TitleDialogFragment.newInstance(mSettings.getLiveTitle()).show(getFragmentManager(), TitleDialogFragment.TAG);
            break;
        case R.id.SwitchCameraButton:
            mBroadcaster.switchCamera();
            break;
        case R.id.TorchButton:
            mBroadcaster.toggleTorch();
            break;
        case R.id.TalkbackStopButton:
            mBroadcaster.stopTalkback();
            break;
        case R.id.PhotoButton:
            takePicture();
            break;
        }
    }

    private void takePicture() {
        if (mPictureUri != null) {
            return; // One picture at a time.
        }
        // Both the new entry and its descriptor may be null, and then no picture is taken.
        final Uri uri = StorageUtils.getNextImageUri(this);
        final ParcelFileDescriptor pfd = openNewMedia(uri);
        if (pfd == null) {
            return;
        }
        // Set only after the descriptor opens, so a failed open doesn't block later pictures.
        mPictureUri = uri;
        mBroadcaster.takePicture(pfd);
    }

    /** Opens a newly inserted media entry for writing. An entry that can't be opened is deleted. */
    private ParcelFileDescriptor openNewMedia(Uri uri) {
        // A null uri gives null without a delete. A uri whose descriptor can't be opened is
        // removed, so no empty entry is left behind.
        final ParcelFileDescriptor pfd = uri == null ? null : StorageUtils.getPFD(this, uri);
        if (pfd == null && uri != null) {
            StorageUtils.deleteUri(this, uri);
        }
        return pfd;
    }

    // Implement ModeListener
    @Override
    public void startBroadcast(JSONObject response) {
        // optString gives "" for a missing key.
        mBroadcaster.setCredentials(response.optString("username"), response.optString("password"));
        mBroadcaster.setAuthor(mSettings.getAuthor());
        mBroadcaster.setTitle(mSettings.getLiveTitle());
        mBroadcaster.setCustomData(IrisApi.createCustomData(this,
                response.isNull("custom_data") ? null : response.optString("custom_data")));
        mBroadcaster.setGeotag(mSettings.getGeotag());
        mBroadcaster.setVideoHigh(mSettings.getVideoHigh());
        mBroadcaster.setAudio(mSettings.getAudio());
        mBroadcaster.setTalkbackMixin(mSettings.getTalkbackMixin());
        mBroadcaster.setCaptureSound(mSettings.getCaptureSound());
        // Reset before every start, so a broadcast with recording off, or whose file failed to
        // open, records nothing rather than reusing an earlier descriptor.
        mBroadcaster.setLocalRecording(null);
        mRecordingUri = null;
        // This switch reads false on a device without local recording, through the capability gate
        // in Settings.
        if (mSettings.getRecordLocal()) {
            final Uri uri = StorageUtils.getNextVideoUri(this);
            final ParcelFileDescriptor pfd = openNewMedia(uri);
            if (pfd != null) {
                mRecordingUri = uri;
                mBroadcaster.setLocalRecording(pfd);
            } else {
                // The broadcast still starts, only without a local copy.
                Toast.makeText(this, R.string.local_recording_failed_toast, Toast.LENGTH_LONG).show();
            }
        }
        mBroadcaster.startBroadcast();
    }

    // Implement ModeListener
    @Override
    public void onFragmentPaused() {
        mOrientationListener.disable();
    }

    // Implement ModeListener
    @Override
    public void onFragmentCreated(String tag) {
        if (LiveModeFragment.TAG.equals(tag) && mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        }
    }

    // Implement ModeListener
    @Override
    public int getCamCount() {
        return mBroadcaster.getCameraCount();
    }

    // Implement ModeListener
    @Override
    public boolean hasTorch() {
        return mBroadcaster.hasTorch();
    }

    // Implement ModeListener
    @Override
    public void logout() {
        // The upload service is stopped and the credentials and author are cleared; the live title
        // and API address are kept.
        stopService(new Intent(getApplicationContext(), UploadService.class));
        mSettings.storeIrisCredentials(null, null);
        mSettings.setAuthor(null);
        finish();
        startActivity(new Intent(this, LoginActivity.class));
    }

    // Implement TitleDialogFragment.TitleListener
    @Override
    public void onTitleChange(String newTitle) {
        // Saved and handed to the Broadcaster, so both a running broadcast and the next one use
        // it.
        mSettings.setLiveTitle(newTitle);
        mBroadcaster.setTitle(newTitle);
    }

    // Implement TalkbackDialogFragment.ButtonListener
    @Override
    public void onButtonClicked(int sessionId, int which) {
        // Any button other than the positive one, including a neutral one, rejects the request.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            mBroadcaster.acceptTalkback(sessionId);
        } else {
            mBroadcaster.rejectTalkback(sessionId);
        }
    }

    // Implement Broadcaster.Observer
    @Override
    public void onConnectionStatusChange(BroadcastStatus status) {
        // Null while photo mode is shown, and then the event is dropped.
        LiveModeFragment live = getLiveModeFragment();
        if (live != null) {
            live.onConnectionStatusChange(status);
        }
    }

    // Implement Broadcaster.Observer
    @Override
    public void onStreamHealthUpdate(int streamHealth) {
        LiveModeFragment live = getLiveModeFragment();
        if (live != null) {
            live.onStreamHealthUpdate(streamHealth);
        }
    }

    // Implement Broadcaster.Observer
    @Override
    public void onChatMessage(String text) {
        LiveModeFragment live = getLiveModeFragment();
        if (live != null) {
            live.onChatMessage(text);
        }
    }

    // Implement Broadcaster.Observer
    @Override
    public void onTalkbackRequest(int sessionId, String caller, String request) {
        TalkbackDialogFragment.newInstance(sessionId, caller, request)
                .show(getFragmentManager(), TalkbackDialogFragment.TAG);
    }

    // Implement Broadcaster.Observer
    @Override
    public void onTalkbackStateChange(TalkbackState state) {
        LiveModeFragment live = getLiveModeFragment();
        if (live != null) {
            live.onTalkbackStateChanged(state);
        }
    }

    // Implement Broadcaster.Observer
    @Override
    public void onCameraPreviewStateChange() {
        LiveModeFragment live = getLiveModeFragment();
        if (live != null) {
            live.onCameraPreviewStateChanged();
        }
        // Both fragments are asked because either one may be the one showing.
        PhotoModeFragment photo = getPhotoModeFragment();
        if (photo != null) {
            photo.onCameraPreviewStateChanged();
        }
    }

    // Implement Broadcaster.Observer
    @Override
    public void onPictureTaken(boolean success) {
        if (success) {
            // Success keeps the entry and failure removes it. Clearing the uri afterwards allows
            // the next picture.
            StorageUtils.markUriFinished(this, mPictureUri);
        } else {
            StorageUtils.deleteUri(this, mPictureUri);
        }
        mPictureUri = null;
    }

    // Implement Broadcaster.Observer
    @Override
    public void onLocalRecordingDone(boolean success) {
        // A broadcast without local recording leaves this null, and the report is ignored.
        if (mRecordingUri == null) {
            return;
        }
        if (success) {
            StorageUtils.markUriFinished(this, mRecordingUri);
        } else {
            StorageUtils.deleteUri(this, mRecordingUri);
            Toast.makeText(this, R.string.local_recording_failed_toast, Toast.LENGTH_LONG).show();
        }
        mRecordingUri = null;
    }
}
