/*
 * Stand-in for the maker's camera and streaming library, which can't be had here. There is no
 * camera, encoder or streaming server behind it: it keeps the settings it is handed, walks the
 * connection status through IDLE, STARTING, CAPTURING and back to IDLE, reports the cameras and
 * torch that the device reports, writes a real JPEG of a plain frame for a picture and for a
 * local recording, and tells its observer on the main thread. Chat lines, stream health and
 * talkback requests come from the server it stands for, so they reach the app only through the
 * observer.
 */
package com.galdalio.broadcaster;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.SurfaceView;

import java.io.FileOutputStream;
import java.io.IOException;

public final class Broadcaster {

    /** Called on the main thread. */
    public interface Observer {
        void onConnectionStatusChange(BroadcastStatus status);

        void onStreamHealthUpdate(int streamHealth);

        void onChatMessage(String text);

        void onTalkbackRequest(int sessionId, String caller, String request);

        void onTalkbackStateChange(TalkbackState state);

        void onCameraPreviewStateChange();

        void onPictureTaken(boolean success);

        void onLocalRecordingDone(boolean success);
    }

    private static final int FRAME_COLOR = 0xFF37474F;

    private final Context mContext;
    private final Observer mObserver;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private BroadcastStatus mStatus = BroadcastStatus.IDLE;
    private TalkbackState mTalkbackState = TalkbackState.IDLE;
    private int mCameraId = 0;
    private boolean mTorchOn = false;
    private ParcelFileDescriptor mRecording;

    private String mUsername, mPassword, mAuthor, mTitle, mCustomData;
    private boolean mGeotag, mVideoHigh, mAudio, mTalkbackMixin, mCaptureSound;
    private Location mLocation;

    public Broadcaster(Context context, SurfaceView preview, Observer observer) {
        mContext = context.getApplicationContext();
        mObserver = observer;
        preview.setBackgroundColor(FRAME_COLOR);
    }

    // Capabilities of the device, as the library reports them.
    public static boolean canTalkback(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    public static boolean canRecordLocal(Context context) {
        return Build.VERSION.SDK_INT >= 29 && Camera.getNumberOfCameras() > 0;
    }

    public static boolean canPlayCaptureSound(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT);
    }

    public void setCredentials(String username, String password) {
        mUsername = username;
        mPassword = password;
    }

    public void setAuthor(String author) {
        mAuthor = author;
    }

    /** Also changes the title of a running broadcast. */
    public void setTitle(String title) {
        mTitle = title;
    }

    public void setCustomData(String customData) {
        mCustomData = customData;
    }

    public void setGeotag(boolean geotag) {
        mGeotag = geotag;
    }

    public void setVideoHigh(boolean videoHigh) {
        mVideoHigh = videoHigh;
    }

    public void setAudio(boolean audio) {
        mAudio = audio;
    }

    public void setTalkbackMixin(boolean talkbackMixin) {
        mTalkbackMixin = talkbackMixin;
    }

    public void setCaptureSound(boolean captureSound) {
        mCaptureSound = captureSound;
    }

    /** The descriptor that the next broadcast is also recorded into; closed when it stops. */
    public void setLocalRecording(ParcelFileDescriptor pfd) {
        mRecording = pfd;
    }

    public String getUsername() { return mUsername; }
    public String getPassword() { return mPassword; }
    public String getAuthor() { return mAuthor; }
    public String getTitle() { return mTitle; }
    public String getCustomData() { return mCustomData; }
    public boolean getGeotag() { return mGeotag; }
    public boolean getVideoHigh() { return mVideoHigh; }
    public boolean getAudio() { return mAudio; }
    public boolean getTalkbackMixin() { return mTalkbackMixin; }
    public boolean getCaptureSound() { return mCaptureSound; }

    /** The last known position when the broadcast started with geotag on, or null. */
    public Location getLocation() { return mLocation; }

    public BroadcastStatus getStatus() {
        return mStatus;
    }

    public void startBroadcast() {
        if (mStatus != BroadcastStatus.IDLE) {
            return;
        }
        mLocation = mGeotag ? lastKnownLocation() : null;
        setStatus(BroadcastStatus.STARTING);
        if (mRecording != null) {
            writeFrame(mRecording);
        }
        setStatus(BroadcastStatus.CAPTURING);
    }

    public void stopBroadcast() {
        if (mStatus == BroadcastStatus.IDLE) {
            return;
        }
        if (mTalkbackState != TalkbackState.IDLE) {
            stopTalkback();
        }
        if (mRecording != null) {
            final boolean closed = close(mRecording);
            mRecording = null;
            post(() -> mObserver.onLocalRecordingDone(closed));
        }
        setStatus(BroadcastStatus.IDLE);
    }

    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    public boolean hasTorch() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public int getCameraId() {
        return mCameraId;
    }

    public void switchCamera() {
        if (getCameraCount() < 2) {
            return;
        }
        mCameraId = (mCameraId + 1) % getCameraCount();
        mTorchOn = false;
        post(mObserver::onCameraPreviewStateChange);
    }

    public boolean isTorchOn() {
        return mTorchOn;
    }

    public void toggleTorch() {
        mTorchOn = hasTorch() && !mTorchOn;
    }

    /** Accepting a request from the server opens the talkback channel. */
    public void acceptTalkback(int sessionId) {
        setTalkbackState(TalkbackState.ACTIVE);
    }

    public void rejectTalkback(int sessionId) {
        setTalkbackState(TalkbackState.IDLE);
    }

    public void stopTalkback() {
        setTalkbackState(TalkbackState.IDLE);
    }

    /** Writes a picture of the current frame to pfd and closes it. */
    public void takePicture(ParcelFileDescriptor pfd) {
        final boolean success = writeFrame(pfd) & close(pfd);
        post(() -> mObserver.onPictureTaken(success));
    }

    private void setTalkbackState(final TalkbackState state) {
        if (mTalkbackState == state) {
            return;
        }
        mTalkbackState = state;
        post(() -> mObserver.onTalkbackStateChange(state));
    }

    private void setStatus(final BroadcastStatus status) {
        mStatus = status;
        post(() -> mObserver.onConnectionStatusChange(status));
    }

    private void post(Runnable runnable) {
        mMainHandler.post(runnable);
    }

    private static boolean writeFrame(ParcelFileDescriptor pfd) {
        final Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        frame.eraseColor(FRAME_COLOR);
        try {
            FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
            boolean written = frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            return written;
        } catch (IOException e) {
            return false;
        } finally {
            frame.recycle();
        }
    }

    private static boolean close(ParcelFileDescriptor pfd) {
        try {
            pfd.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private Location lastKnownLocation() {
        if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return location != null ? location : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }
}
