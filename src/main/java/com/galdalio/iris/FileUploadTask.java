/*
 * Holds one queued upload: its fixed source, naming and location settings, plus a status, progress
 * and error message that change over its life. The upload side writes the volatile fields and
 * FileUploadTaskView reads them to render a row. The task persists through toJSON/fromJSON. cancel
 * and retry update status and hand the task back to the owning UploadService.
 */
package com.galdalio.iris;

import android.net.Uri;

import org.json.JSONObject;

final class FileUploadTask {

	/**
	 * Volatile because the upload side and the UI read and write it from different threads.
	 */
	volatile Status mStatus = Status.IDLE;

	// Read by FileUploadTaskView
	volatile long mProgress = 0; // bytes (0 if unknown)
	volatile long mSize = 0; // bytes (0 if unknown)
	volatile String mErrorMessage; // message to display to the user

	final Uri mUri;
	final String mTitle, mFileName, mOwner;
	final boolean mUseLocation;
	final long mEnqueueTime;

	private final UploadService mService;

	enum Status {
		IDLE, // Upload not started
		UPLOADING,
		FINISHED,
		CANCELLED,
		ERROR_WITH_MESSAGE, // Displays FileUploadRetryButton and an error message when available
	}

	FileUploadTask(UploadService service, Uri uri, String title, String fileName, String owner, boolean useLocation, long enqueueTime) {
		mService = service;
		mUri = uri;
		mTitle = title;
		mFileName = fileName;
		mOwner = owner;
		mUseLocation = useLocation;
		mEnqueueTime = enqueueTime;
	}

	static FileUploadTask fromJSON(UploadService service, JSONObject json) {
		Uri uri = Uri.parse(json.optString("uri"));
		String title = json.optString("title");
		String fileName = json.optString("file_name");
		String owner = json.optString("owner");
		String latStr = json.optString("location_latitude");
		String lonStr = json.optString("location_longitude");
		// Also true when both location_latitude and location_longitude strings are non-empty.
		boolean useLocation = json.optBoolean("use_location") || (latStr.length() > 0 && lonStr.length() > 0);
		long enqueueTime = json.optLong("enqueue_time");

		FileUploadTask task = new FileUploadTask(service, uri, title, fileName, owner, useLocation, enqueueTime);
		try {
			// Missing or unknown names make valueOf throw, so the status stays IDLE.
			task.mStatus = Status.valueOf(json.optString("status"));
		} catch (Exception ignored) {}
		if (task.mStatus == Status.UPLOADING) {
			// A task cannot still be running after a restore, so it is reset and can be started
			// again.
			task.mStatus = Status.IDLE; // A restored task is not uploading
		}
		// An absent key gives an empty string, which the view treats as no message.
		task.mErrorMessage = json.optString("error_message");
		return task;
	}

	JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("uri", mUri.toString());
			json.put("title", mTitle);
			json.put("file_name", mFileName);
			json.put("owner", mOwner);
			json.put("use_location", mUseLocation);
			json.put("enqueue_time", mEnqueueTime);
			json.put("status", mStatus.name());
			// Empty messages are left out, so a round trip keeps the empty-string meaning.
			if (mErrorMessage != null && mErrorMessage.length() > 0) {
				json.put("error_message", mErrorMessage);
			}
		} catch (Exception e) {}
		return json;
	}

	/**
	 * Status is set first, so code that checks it sees CANCELLED before the service drops the
	 * task.
	 */
	void cancel() {
		mStatus = Status.CANCELLED;
		mService.remove(this);
	}

	void retry() {
		// A task that is already uploading keeps its status, so a retry does not make a running
		// upload look idle.
		if (mStatus != Status.UPLOADING) {
			mStatus = Status.IDLE;
		}
		mErrorMessage = null;
		mService.add(this);
	}

	@Override
	public String toString() {
		return mFileName;
	}
}
