/*
 * Runs queued file uploads as a foreground service and lets bound clients watch and edit the
 * queue. Clients bind through UploadBinder, register an Observer and call add or remove; those
 * calls notify observers, save the list as JSON to a private file and call startNext. startNext
 * keeps at most two uploads running and stops the service once no task is idle or uploading. Each
 * upload first asks IrisApi.ingest for upload credentials, then hands the file to
 * UploadHelper.upload, whose callbacks post back to the main thread. onStartCommand loads the
 * saved list once per start, and onDestroy resets running tasks to idle and saves them.
 */
package com.galdalio.iris;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

// Uploads files in the background while providing a list of the current upload tasks.
public final class UploadService extends Service {

    /**
     * The same binder is returned from every onBind call, and its getService lets a client in the
     * same process reach this instance directly.
     */
    private final UploadBinder mBinder = new UploadBinder();

    final class UploadBinder extends Binder {
        UploadService getService() {
            return UploadService.this;
        }
    }

    /**
     * onListChanged carries no data, so an observer reads the current state through getTasks.
     */
    interface Observer {
        void onListChanged();
    }

    /**
     * startNext and the UploadHelper callbacks post their work through this handler, so
     * startUpload, remove and taskError run on the main looper.
     */
    private Handler mMainHandler;

    /**
     * Private app file holding the task list as a JSON array of FileUploadTask.toJSON objects;
     * loadTasks reads it and storeTasks rewrites it whole.
     */
    private static final String TASK_LIST_FILE = "upload_task_list.json";

    /**
     * Every startForeground call uses this id, so each call replaces the one ongoing notification
     * instead of adding another.
     */
    private static final int UPLOAD_NOTIFICATION_ID = 10;

    /**
     * On API 26 and later startForegroundService is required, and the service must then call
     * startForeground, which onStartCommand does on every call.
     */
    static void safeStartForegroundService(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, UploadService.class));
        } else {
            context.startService(new Intent(context, UploadService.class));
        }
    }

    /**
     * Built once in onCreate and reused; only its content text changes, to the processing message
     * in onStartCommand or the file count in startNext, before each startForeground.
     */
    private Notification.Builder mUploadNotificationBuilder = null;

    @Override
    public void onCreate() {
        if (mMainHandler == null) {
            mMainHandler = new Handler(this.getMainLooper());
        }
        // Create a notification that allows the user to return to the app.
        Intent intent = new Intent(this.getApplicationContext(), ViewfinderActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The explicit immutability flag is passed on API 23 and later; older versions get 0.
        final int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, intent, flags);

        // API 26 and later need a channel for the notification; creating a channel with an
        // existing id updates it, so repeating this on each onCreate adds no duplicates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = this.getString(R.string.ongoing_notification_channel_name);
            NotificationChannel channel = new NotificationChannel("ongoing_nc", channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(this.getString(R.string.ongoing_notification_channel_description));
            channel.enableLights(false);
            ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            mUploadNotificationBuilder = new Notification.Builder(this.getApplicationContext(), "ongoing_nc");
        } else {
            mUploadNotificationBuilder = new Notification.Builder(this.getApplicationContext());
        }

        mUploadNotificationBuilder
                .setSmallIcon(R.drawable.ic_cloud_upload_white_24dp)
                .setContentTitle(this.getString(R.string.upload_notification_title))
                .setContentText("")
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setTicker(this.getString(R.string.upload_notification_title));

        // setColor, setPriority and setCategory are looked up by reflection, so a missing method
        // on an older platform only skips that styling; every exception is swallowed.
        try {
            mUploadNotificationBuilder.getClass().getMethod("setColor", int.class).invoke(mUploadNotificationBuilder, this.getResources().getColor(R.color.iris_primary));
        } catch (Exception e) {
            // Not dramatic if we can't set the color
        }

        try {
            mUploadNotificationBuilder.getClass().getMethod("setPriority", int.class).invoke(mUploadNotificationBuilder, Notification.PRIORITY_LOW);
        } catch (Exception e) {
            // Not dramatic if we can't set the priority
        }

        try {
            mUploadNotificationBuilder.getClass().getMethod("setCategory", String.class).invoke(mUploadNotificationBuilder, Notification.CATEGORY_PROGRESS);
        } catch (Exception e) {
            // Not dramatic if we can't set the category
        }

        // mStarted false means loadTasks has not yet run for this instance.
        mUploadTasks = new ArrayList<>();
        mStarted = false;

        // The service is about to show a notification, so we can use startForegroundService() to bring it immediately into foreground.
        safeStartForegroundService(this);
    }

    private boolean mStarted = false;

    /**
     * May run many times per instance: the processing text is set only before the first load,
     * because later calls keep the file-count text that startNext wrote.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Show notification so that the user may return to the app from another activity.
        if (!mStarted) {
            mUploadNotificationBuilder.setContentText(this.getResources().getString(R.string.upload_notification_processing_files));
        }
        // Called on every start so that each startForegroundService from
        // safeStartForegroundService is answered with a foreground notification.
        startForeground(UPLOAD_NOTIFICATION_ID, mUploadNotificationBuilder.build());
        if (!mStarted) {
            mStarted = true;
            // Loading happens once per started instance; later start commands only refresh the
            // notification.
            loadTasks();
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uploads cut off here are saved as IDLE, so after the next loadTasks startNext picks them
        // up again.
        for (FileUploadTask task : mUploadTasks) {
            if (task.mStatus == FileUploadTask.Status.UPLOADING) {
                task.mStatus = FileUploadTask.Status.IDLE;
            }
        }
        if (mStarted) {
            // Skipped when onStartCommand never ran; storeTasks builds its JSON synchronously, so
            // the clear below does not change what gets written.
            storeTasks();
        }
        mUploadTasks.clear();
        this.stopForeground(true);
        // Reset so that a loadTasks result arriving after destruction is discarded in
        // onPostExecute.
        mStarted = false;
    }

    private ArrayList<FileUploadTask> mUploadTasks;

    /**
     * Limit on concurrent uploads, enforced in startNext.
     */
    private static final int MAX_RUNNING_TASKS = 2;

    private ArrayList<Observer> mObservers = new ArrayList<>();

    /**
     * The new observer is called at once, so it shows the current list without waiting for a
     * change.
     */
    void add(Observer observer) {
        mObservers.add(observer);
        observer.onListChanged();
    }

    void remove(Observer observer) {
        mObservers.remove(observer);
    }

    boolean has(FileUploadTask task) {
        return exists(task, mUploadTasks);
    }

    /**
     * A task whose URI is already queued is not added again, but observers are still notified, the
     * list saved, the service re-signalled and startNext run.
     */
    void add(FileUploadTask task) {
        if (!exists(task, mUploadTasks)) {
            mUploadTasks.add(task);
        }
        listChanged();
        UploadService.safeStartForegroundService(this);
        startNext();
    }

    /**
     * Also used after a successful upload; it releases the persisted permission on the task's URI,
     * and startNext stops the service if nothing is left to do.
     */
    void remove(FileUploadTask task) {
        mUploadTasks.remove(task);
        listChanged();
        UploadHelper.releasePersistablePermissions(this.getContentResolver(), task.mUri);
        startNext();
    }

    /**
     * Returns the service's own list, not a copy, so later changes show up in it and edits made
     * through it skip listChanged.
     */
    ArrayList<FileUploadTask> getTasks() {
        return mUploadTasks;
    }

    // Returns true if the fileUploadTask.mUri already exists in the given list.
    private static final boolean exists(final FileUploadTask fileUploadTask, final ArrayList<FileUploadTask> list) {
        // Tasks are matched by URI equality only, not by object or title.
        for (FileUploadTask task : list) {
            if (task.mUri.equals(fileUploadTask.mUri)) {
                return true;
            }
        }
        return false;
    }

    // Broadcasts a new list to all listeners, and stores the list in the file system.
    private void listChanged() {
        for (Observer observer : mObservers) {
            observer.onListChanged();
        }
        storeTasks();
    }

    private void startNext() {
        // An empty queue stops both the notification and the service.
        if (mUploadTasks.isEmpty()) {
            // No files to upload, shut down the service.
            this.stopForeground(true);
            this.stopSelf();
            return;
        }
        int uploading = 0;
        int idle = 0;
        for (FileUploadTask task : mUploadTasks) {
            if (task.mStatus == FileUploadTask.Status.UPLOADING) {
                uploading++;
            }
            if (task.mStatus == FileUploadTask.Status.IDLE) {
                idle++;
            }
        }

        // Tasks remain but none can run, for example when every one has an error; they stay listed
        // and saved, and the service stops.
        if (uploading == 0 && idle == 0) {
            // No files to upload, shut down the service.
            this.stopForeground(true);
            this.stopSelf();
            return;
        }

        // Example: 1 uploading and 3 idle give files = 4, and the notification shows the plural
        // text for 4.
        int files = uploading + idle;
        String text = this.getResources().getQuantityString(R.plurals.upload_notification_number_of_files, files, files);
        mUploadNotificationBuilder.setContentText(text);
        startForeground(UPLOAD_NOTIFICATION_ID, mUploadNotificationBuilder.build());


        // The counter continues from the tasks already uploading: with 1 uploading and 3 idle, one
        // start is posted, uploading reaches 2 and the loop breaks. A task stays IDLE until its
        // posted startUpload runs, and the UPLOADING check there makes a second posted start for
        // it return early.
        for (final FileUploadTask task : mUploadTasks) {
            if (uploading >= MAX_RUNNING_TASKS) {
                break;
            }
            if (task.mStatus == FileUploadTask.Status.IDLE) {
                uploading++;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startUpload(task);
                    }
                });
            }
        }
    }

    /**
     * Marks the task failed and notifies observers without saving the list, then calls startNext
     * so the freed slot goes to the next idle task.
     */
    private void taskError(FileUploadTask task, String message) {
        task.mStatus = FileUploadTask.Status.ERROR_WITH_MESSAGE;
        task.mErrorMessage = message;
        for (Observer observer : mObservers) {
            observer.onListChanged();
        }
        startNext();
    }

    private void startUpload(final FileUploadTask task) {
        // Ignores null tasks, tasks already uploading and tasks without a URI.
        if (task == null || task.mStatus == FileUploadTask.Status.UPLOADING || task.mUri == null) {
            return;
        }
        final Context ctx = this.getApplicationContext();

        // Without a network the task fails at once, before any login request.
        if (!IrisApi.hasNetwork(ctx)) {
            taskError(task, this.getString(R.string.upload_error_no_network));
            return;
        }

        // Progress and size restart at 0; mSize stays 0 until the first onProgress.
        task.mStatus = FileUploadTask.Status.UPLOADING;
        task.mProgress = 0;
        task.mSize = 0;

        for (Observer observer : mObservers) {
            observer.onListChanged();
        }

        // One reusable runnable for throttled progress refreshes.
        final Runnable updateList = new Runnable() {
            @Override
            public void run() {
                for (Observer observer : mObservers) {
                    observer.onListChanged();
                }
            }
        };

        UploadHelper.ProgressCallback callback = new UploadHelper.ProgressCallback() {
            // Per-upload state; starting at 0 lets the first progress report post immediately in
            // practice.
            private long mLastProgressTime = 0;

            @Override
            public void onSuccess(String responseData) {
                // Marked FINISHED first; remove then runs on the main thread, which drops the
                // task, releases its URI permission and starts the next one.
                task.mStatus = FileUploadTask.Status.FINISHED;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        UploadService.this.remove(task);
                    }
                });
            }

            @Override
            public boolean onProgress(long progress, long size) {
                task.mProgress = progress;
                task.mSize = size;

                // Refreshes are throttled to one per 500 ms: with a refresh at 1000 ms, a report
                // at 1300 ms only updates the task, one at 1500 ms posts; a report where progress
                // equals size always posts.
                long now = SystemClock.uptimeMillis();
                if (now >= mLastProgressTime + 500 || progress == size) {
                    mLastProgressTime = now;
                    mMainHandler.post(updateList);
                }

                // Returns false once the task is no longer UPLOADING, for example after onDestroy
                // resets it to IDLE.
                return task.mStatus == FileUploadTask.Status.UPLOADING;
            }

            @Override
            public void onError(final String message) {
                // Errors arriving after the task left UPLOADING are dropped, so a stopped task is
                // not marked as failed.
                if (task.mStatus == FileUploadTask.Status.UPLOADING) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            taskError(task, message);
                        }
                    });
                }
            }
        };

        final Settings settings = Settings.getInstance(ctx);
        String currentLogin = settings.getIrisLogin();

        // The task stays tied to the login that queued it; under a different login it fails
        // instead of uploading for another account.
        if (!currentLogin.equals(task.mOwner)) {
            taskError(task, this.getString(R.string.upload_error_user_not_logged_in, task.mOwner));
            return;
        }

        IrisApi.ingest(ctx, settings.getIrisToken(), new IrisApi.Callback() {
            @Override
            public void onDone(int statusCode, JSONObject json) {
                // The login response may arrive after the task was removed or its status changed;
                // it is then ignored.
                if (task.mStatus != FileUploadTask.Status.UPLOADING || !mUploadTasks.contains(task)) {
                    return;
                }
                // Status 0 means no response at all; a status without JSON is reported as an
                // unexpected code; only a non-empty username and password lead to the upload.
                if (statusCode == 0) {
                    taskError(task, UploadService.this.getString(R.string.upload_error_no_response_from_login_server));
                } else if (json == null) {
                    taskError(task, UploadService.this.getString(R.string.upload_error_unexpected_login_response_code, statusCode));
                } else if (!json.isNull("username") && !json.optString("username").isEmpty() && !json.isNull("password") && !json.optString("password").isEmpty()) {
                    // The author setting is refreshed from user.name when the response carries it,
                    // and the stored author is used either way.
                    if (!json.isNull("user")) {
                        JSONObject user = json.optJSONObject("user");
                        if (user != null && !user.isNull("name")) {
                            settings.setAuthor(user.optString("name"));
                        }
                    }

                    String author = settings.getAuthor();

                    String customDataString = null;
                    if (!json.isNull("custom_data")) {
                        customDataString = json.optString("custom_data");
                    }
                    // createCustomData receives the server's custom_data, or null when absent.
                    customDataString = IrisApi.createCustomData(ctx, customDataString);
                    UploadHelper.upload(ctx, task.mUri, json.optString("username"), json.optString("password"), author, task.mTitle, task.mUseLocation, customDataString, callback);
                } else {
                    // Both branches format the same login-failed message; they differ only in how
                    // the message text is taken.
                    JSONObject error = json.optJSONObject("error");
                    if (error == null || error.isNull("message")) {
                        taskError(task, UploadService.this.getString(R.string.upload_error_login_failed_message, error == null ? "" : error.optString("message")));
                    } else {
                        taskError(task, UploadService.this.getString(R.string.upload_error_login_failed_message, error.optString("message")));
                    }
                }
            }
        });
    }

    // ======================================= Load, parse and store the upload task list ===============================================

    private void loadTasks() {
        // Load on a background thread.
        new AsyncTask<Void, Void, ArrayList<FileUploadTask>>() {
            @Override
            protected ArrayList<FileUploadTask> doInBackground(Void... args) {
                // Runs off the main thread; reading, parsing and URI checks all happen here.
                String taskList = StorageUtils.readFile(UploadService.this.getFileStreamPath(TASK_LIST_FILE));
                if (taskList != null && taskList.length() > 0) {
                    try {
                        JSONArray json = new JSONArray(taskList);
                        ArrayList<FileUploadTask> tasks = new ArrayList<>(json.length());
                        for (int i = 0; i < json.length(); ++i) {
                            JSONObject obj = json.optJSONObject(i);
                            if (obj != null) {
                                // Array entries that are not JSON objects are skipped.
                                tasks.add(FileUploadTask.fromJSON(UploadService.this, obj));
                            }
                        }

                        // Each saved URI must still resolve to a file with the recorded display
                        // name; tasks failing either check stay listed but are marked as errors,
                        // so startNext will not start them.
                        for (FileUploadTask task : tasks) {
                            final String givenFilename = UploadHelper.getDisplayName(UploadService.this.getContentResolver(), task.mUri);
                            if (givenFilename == null || givenFilename.isEmpty()) {
                                task.mStatus = FileUploadTask.Status.ERROR_WITH_MESSAGE;
                                task.mErrorMessage = UploadService.this.getString(R.string.upload_error_could_not_open_uri, task.mUri);
                            } else if (!givenFilename.equals(task.mFileName)) {
                                task.mStatus = FileUploadTask.Status.ERROR_WITH_MESSAGE;
                                task.mErrorMessage = UploadService.this.getString(R.string.upload_error_wrong_file_at_uri, task.mUri);
                            }
                        }
                        return tasks;
                    } catch (Exception e) {
                    }
                }
                // A missing, empty or unparsable file yields an empty list.
                return new ArrayList<>();
            }

            @Override
            protected void onPostExecute(ArrayList<FileUploadTask> tasks) {
                if (!mStarted) {
                    // The service has stopped since loadTasks() was called
                    return;
                }
                Iterator<FileUploadTask> iter = tasks.iterator();
                while (iter.hasNext()) {
                    FileUploadTask task = iter.next();
                    if (exists(task, mUploadTasks)) {
                        // The file with the given URI has already been added before this thread completed
                        iter.remove();
                    }
                }
                if (tasks.size() > 0) {
                    // Loaded tasks go in front of any added while loading.
                    mUploadTasks.addAll(0, tasks);
                    listChanged();
                }
                // Runs even when nothing was loaded, so an empty queue stops the service.
                startNext();
            }
        }.execute();
    }

    private void storeTasks() {
        // The JSON snapshot is built on the calling thread; only the file write runs in the
        // background.
        JSONArray json = new JSONArray();
        for (FileUploadTask task : mUploadTasks) {
            json.put(task.toJSON());
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... args) {
                StorageUtils.writeFile(UploadService.this.getFileStreamPath(TASK_LIST_FILE), json.toString());
                return null;
            }
        }.execute();
    }
}
