/*
 * Screen where a signed-in user picks an image or video and queues it for upload through a bound
 * UploadService. onCreate and onResume both require a stored token, and otherwise log out.
 * onResume binds the service; once connected, an adapter over the service's task list fills the
 * queue view, and the activity registers as an observer so onListChanged can refresh it. A file
 * picked with the document chooser, or passed in EXTRA_URI, opens UploadFileDialogFragment, whose
 * onUpload callback builds a FileUploadTask and adds it to the service unless the service reports
 * a duplicate. onPause undoes the observer registration and the binding, so uploads are only
 * queued while connected.
 */
package com.galdalio.iris;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

public final class UploadModeActivity extends Activity implements View.OnClickListener,
        UploadService.Observer, UploadFileDialogFragment.UploadMetadataListener {
    /**
     * Optional extra holding a content Uri string; onResume opens the upload dialog for it once.
     */
    static final String EXTRA_URI = "com.galdalio.iris.upload_uri";
    /**
     * Request code that onActivityResult matches to recognise the chooser result.
     */
    private static final int FILE_CHOOSER_CODE = 1;
    private Settings mSettings;
    private View mChooseFileButton;
    private ListView mUploadQueue;
    private UploadTaskAdapter mUploadTaskAdapter;

    private UploadService mUploadService;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            // Any other binder type is ignored, leaving the service unset.
            if (!(service instanceof UploadService.UploadBinder)) {
                return;
            }
            mUploadService = ((UploadService.UploadBinder) service).getService();
            if (mUploadService != null) {
                mUploadTaskAdapter = new UploadTaskAdapter(
                        UploadModeActivity.this, mUploadService.getTasks());
                mUploadQueue.setAdapter(mUploadTaskAdapter);
                // Registers as an observer only after the adapter exists, so onListChanged has
                // something to notify.
                mUploadService.add(UploadModeActivity.this);
            }
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            if (mUploadService != null) {
                mUploadService.remove(UploadModeActivity.this);
            }
            mUploadService = null;
            mUploadQueue.setAdapter(null);
        }
    };

    /**
     * onResume runs on every return to the foreground, and this flag stops EXTRA_URI from
     * reopening the dialog each time.
     */
    private boolean mInitialUriHandled = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_mode);
        mSettings = Settings.getInstance(this);
        // An empty token means no login. logout finishes this activity and opens the login screen,
        // and the return skips the view setup.
        if (mSettings.getIrisToken().isEmpty()) {
            logout();
            return;
        }

        mChooseFileButton = findViewById(R.id.ChooseFileButton);
        mChooseFileButton.setOnClickListener(this);
        mUploadQueue = (ListView) findViewById(R.id.UploadQueue);
        mUploadQueue.setEmptyView(findViewById(R.id.UploadQueueEmpty));
    }

    @Override public void onResume() {
        super.onResume();
        if (mSettings.getIrisToken().isEmpty()) {
            logout();
            return;
        }
        Intent bindIntent = new Intent(this, UploadService.class);
        // Binding on each resume is paired with unbinding in onPause.
        bindService(bindIntent, mServiceConnection, BIND_AUTO_CREATE);
        Intent intent = getIntent();
        if (intent != null && !mInitialUriHandled) {
            mInitialUriHandled = true;
            String uri = intent.getStringExtra(EXTRA_URI);
            // Skips showing the dialog when one with this tag already exists, for example one the
            // framework restored after recreation.
            if (getFragmentManager().findFragmentByTag(UploadFileDialogFragment.TAG) == null
                    && uri != null) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                try {
                    UploadFileDialogFragment.newInstance(uri,
                            mSettings.getLiveTitle())
                            .show(ft, UploadFileDialogFragment.TAG);
                } catch(Exception ignore) {
                    // should not happen but don't crash!
                }
            }
        }
    }

    /**
     * Stops the service and clears the stored credentials and author before finishing and opening
     * LoginActivity.
     */
    public void logout() {
        Intent i = new Intent(getApplicationContext(), UploadService.class);
        stopService(i);
        mSettings.storeIrisCredentials(null, null);
        mSettings.setAuthor(null);
        finish();
        startActivity(new Intent(this, LoginActivity.class));
    }

    @Override public void onPause() {
        super.onPause();
        mUploadQueue.setAdapter(null);
        mUploadTaskAdapter = null;
        // Stops service callbacks from reaching this activity before the binding is dropped.
        if (mUploadService != null) {
            mUploadService.remove(UploadModeActivity.this);
        }
        mUploadService = null;

        // unbindService throws when nothing is bound, for example after onResume logged out early,
        // so the exception is ignored.
        try {
            unbindService(mServiceConnection);
        } catch (Exception ignore) {}
    }

    @Override public void onDestroy() {
        super.onDestroy();
        mChooseFileButton = null;
        mUploadTaskAdapter = null;
        mUploadQueue = null;
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ChooseFileButton:
            chooseFile();
            break;
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case FILE_CHOOSER_CODE:
            // A missing Uri is treated like a cancel and only shows the toast.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                Uri uri = data.getData();
                UploadHelper.takePersistablePermissions(getContentResolver(), data);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Any existing dialog is removed in the same transaction, so only one dialog with
                // this tag remains.
                Fragment prev = getFragmentManager().findFragmentByTag(UploadFileDialogFragment.TAG);
                if (prev != null) {
                    ft.remove(prev);
                }
                try {
                    UploadFileDialogFragment.newInstance(uri.toString(),
                            mSettings.getLiveTitle()).show(ft, UploadFileDialogFragment.TAG);
                } catch(Exception ignore) {
                    // should not happen but don't crash!
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.upload_no_file_chosen_toast,
                        Toast.LENGTH_SHORT).show();
            }
            break;
        }
        // The superclass still sees every result, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void chooseFile() {
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // If no activity handles the intent, the exception is caught and a long toast is shown
            // instead of crashing.
            startActivityForResult(intent, FILE_CHOOSER_CODE);
        } catch(Exception e) {
            // should not happen but don't crash!
            Toast.makeText(getApplicationContext(), R.string.upload_missing_file_chooser_toast,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override public void onUpload(Uri uri, String filename, String title) {
        Context c = getApplicationContext();
        // Without a network the request is dropped after a toast. A null Uri, a null filename or
        // an unbound service also drops it, but silently.
        if (!IrisApi.hasNetwork(c)) {
            Toast.makeText(c, R.string.no_network_toast, Toast.LENGTH_SHORT).show();
            return;
        }
        if (uri != null && filename != null && mUploadService != null) {
            String login = mSettings.getIrisLogin();
            boolean autoGeotag = mSettings.getGeotag();
            long creationTimeMs = System.currentTimeMillis();
            FileUploadTask task = new FileUploadTask(mUploadService, uri, title, filename, login,
                    autoGeotag, creationTimeMs);
            // Duplicate detection is left to the service's has check, which runs before anything
            // is added.
            if (mUploadService.has(task)) {
                Toast.makeText(c, R.string.upload_duplicate_ignored_toast,
                        Toast.LENGTH_LONG).show();
            } else {
                mUploadService.add(task);
            }
        }
    }

    /**
     * Observer callback from the service; between onPause and the next connection the adapter is
     * null and the change is ignored.
     */
    @Override public void onListChanged() {
        if (mUploadTaskAdapter != null) {
            mUploadTaskAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Queue rows are inflated from file_upload, whose view must be a FileUploadTaskView because
     * getView casts it. setTask rebinds every recycled row to the task now at its position.
     */
    private static final class UploadTaskAdapter extends ArrayAdapter<FileUploadTask> {
        UploadTaskAdapter(Context context, List<FileUploadTask> objects) {
            super(context, R.layout.file_upload, R.id.FileUploadFileName, objects);
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            FileUploadTaskView v = (FileUploadTaskView) super.getView(position, convertView, parent);
            v.setTask(getItem(position));
            return v;
        }
    }
}
