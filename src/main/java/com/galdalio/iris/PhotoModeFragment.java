/*
 * Provides photo-mode controls whose photo, switch-camera and torch buttons forward clicks to the
 * hosting activity, which must implement both ModeListener and View.OnClickListener. Switch-camera
 * is shown only with more than one camera and torch only when the host reports one;
 * onCameraPreviewStateChanged refreshes both. With storage permission, a CursorLoader reads
 * MediaStore images newest first, and setPhoto shows a thumbnail of the newest one, rotated below
 * Android Q, in a preview button. Tapping the preview opens UploadModeActivity with that image's
 * content URI. Configuration changes trigger Utils.fullReattach, deferred to onResume while the
 * fragment is not resumed.
 */
package com.galdalio.iris;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public final class PhotoModeFragment
        extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    static final String TAG = "PhotoModeFragment";

    /**
     * Set when a configuration change arrives while not resumed; cleared once the deferred
     * reattach runs.
     */
    private boolean mDeferredReattach = false;

    private ImageButton mPhotoButton;
    private ImageButton mSwitchCameraButton;
    private ImageButton mTorchButton;
    private ImageButton mPhotoView;
    private ModeListener mModeListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle aSavedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_mode, container, false);
    }

    @Override
    public void onActivityCreated(Bundle aSavedInstanceState) {
        // The cast throws ClassCastException if the host activity does not implement ModeListener.
        mModeListener = (ModeListener)getActivity();
        super.onActivityCreated(aSavedInstanceState);
        mModeListener.onFragmentCreated(TAG);

        final View v = getView();
        mPhotoButton = (ImageButton)v.findViewById(R.id.PhotoButton);
        mSwitchCameraButton = (ImageButton)v.findViewById(R.id.SwitchCameraButton);
        mTorchButton = (ImageButton)v.findViewById(R.id.TorchButton);
        mPhotoView = (ImageButton)v.findViewById(R.id.PhotoView);

        View.OnClickListener listener = (View.OnClickListener)getActivity();
        mTorchButton.setOnClickListener(listener);
        mPhotoButton.setOnClickListener(listener);
        mSwitchCameraButton.setOnClickListener(listener);
        // Button visibility comes from the host's current camera count and torch support.
        mSwitchCameraButton.setVisibility(mModeListener.getCamCount() > 1 ? View.VISIBLE : View.GONE);
        mTorchButton.setVisibility(mModeListener.hasTorch() ? View.VISIBLE : View.GONE);
        // Only the preview is handled here; the other buttons go to the activity.
        mPhotoView.setOnClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mModeListener.onFragmentPaused();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isResumed()) {
            Utils.fullReattach(this);
        } else {
            mDeferredReattach = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mDeferredReattach) {
            mDeferredReattach = false;
            // A deferred reattach replaces the normal resume work; otherwise the host is notified
            // again and the image loader starts.
            Utils.fullReattach(this);
        } else {
            mModeListener.onFragmentCreated(TAG);
            if (StorageUtils.hasStoragePermission(getActivity())) {
                // With id 0, an existing loader is reused rather than recreated on each resume.
                getLoaderManager().initLoader(0, null, this);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With these null, setPhoto, onCameraPreviewStateChanged and the thumbnail task skip their
        // view updates.
        mModeListener = null;
        mPhotoButton = null;
        mSwitchCameraButton = null;
        mTorchButton = null;
        mPhotoView = null;
    }

    // Implement LoaderCallbacks<Cursor>
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] columns = new String[] {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.ORIENTATION };
        // Sorting by DATE_TAKEN descending makes the first row the newest photo.
        return new CursorLoader(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columns, null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
    }

    // Implement LoaderCallbacks<Cursor>
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        setPhoto(cursor);
    }

    // Implement LoaderCallbacks<Cursor>
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the preview and its stored cursor when the loader's data is reset.
        setPhoto(null);
    }

    // Implement OnClickListener
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.PhotoView) {
            if (view.getTag() instanceof Cursor) {
                final Cursor cursor = (Cursor)view.getTag();
                // The tag is the cursor that setPhoto moved to its first row; an _ID of 42 gives
                // EXTERNAL_CONTENT_URI + "/42".
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
                String uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + id;
                Intent uploadActivity = new Intent(getActivity(), UploadModeActivity.class);
                uploadActivity.putExtra("com.galdalio.iris.upload_uri", uri);
                startActivity(uploadActivity);
            }
        }
    }

    void onCameraPreviewStateChanged() {
        // Can run before onActivityCreated or after onDestroyView, when the listener or buttons
        // are null.
        if (mModeListener == null) {
            return;
        }
        if (mSwitchCameraButton != null) {
            mSwitchCameraButton.setVisibility(mModeListener.getCamCount() > 1 ? View.VISIBLE : View.GONE);
        }
        if (mTorchButton != null) {
            mTorchButton.setVisibility(mModeListener.hasTorch() ? View.VISIBLE : View.GONE);
        }
    }

    void setPhoto(Cursor cursor) {
        if (mPhotoView == null) {
            return;
        }
        // A null or empty cursor hides the preview and clears its tag, so taps on it do nothing.
        boolean hasPhoto = cursor != null && cursor.getCount() > 0;
        if (hasPhoto) {
            cursor.moveToFirst();
        }
        mPhotoView.setVisibility(hasPhoto ? View.VISIBLE : View.GONE);
        mPhotoView.setTag(hasPhoto ? cursor : null);
        if (!hasPhoto) {
            mPhotoView.setImageDrawable(null);
            return;
        }
        // The id and orientation are read on the UI thread before the background task starts.
        final long imageId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
        final int rotation =
                cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
        final ContentResolver cr = getActivity().getContentResolver();
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap thumbnail =
                        MediaStore.Images.Thumbnails.getThumbnail(
                                cr, imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
                // Rotation applies only below Android Q and only for 90, 180 or 270; a 90 on a
                // 96x64 thumbnail yields a 64x96 bitmap.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && thumbnail != null && (rotation == 90 || rotation == 180 || rotation == 270)) {
                    Matrix m = new Matrix();
                    m.setRotate(rotation);
                    thumbnail =
                            Bitmap.createBitmap(
                                    thumbnail,
                                    0,
                                    0,
                                    thumbnail.getWidth(),
                                    thumbnail.getHeight(),
                                    m,
                                    false);
                }
                return thumbnail;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // Checked again because the view may be destroyed while the thumbnail loads.
                if (mPhotoView != null) {
                    mPhotoView.setImageBitmap(result);
                }
            }
        }.execute();
    }

}
