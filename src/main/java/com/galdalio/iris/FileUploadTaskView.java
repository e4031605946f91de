/*
 * Row view for one FileUploadTask. setTask binds the task and is called again for updates: it
 * resets the progress and status text, wires the cancel and retry buttons to the bound task, and
 * loads a thumbnail in the background only when the task's Uri differs from the one stored in the
 * preview's tag. Status text and progress come from the task's volatile fields at bind time, so
 * the view only changes when setTask runs again.
 */
package com.galdalio.iris;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public final class FileUploadTaskView extends RelativeLayout {

	private static final String LOGTAG = "FileUploadTaskView";

	public FileUploadTaskView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FileUploadTaskView(Context context) {
		this(context, null, 0);
	}

	public FileUploadTaskView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The current task; the click listeners act on whichever task was bound last.
	 */
	private FileUploadTask mTask;

	void setTask(final FileUploadTask task) {
		mTask = task;

		findViewById(R.id.FileUploadCancelButton).setOnClickListener(mCancelListener);
		Button retryButton = (Button) findViewById(R.id.FileUploadRetryButton);
		retryButton.setOnClickListener(mRetryListener);
		// Retry is shown only for tasks in ERROR_WITH_MESSAGE.
		retryButton.setVisibility(task != null && task.mStatus == FileUploadTask.Status.ERROR_WITH_MESSAGE ? View.VISIBLE : View.GONE);

		ProgressBar progressBar = (ProgressBar) findViewById(R.id.FileUploadProgressBar);
		TextView statusText = (TextView) findViewById(R.id.FileUploadStatusText);
		final ImageView previewImageView = (ImageView) findViewById(R.id.FileUploadPreviewImage);
		// Reset first so a reused row shows nothing stale when the new task's status sets neither
		// value.
		progressBar.setProgress(0);
		statusText.setText("");
		if (task == null) {
			previewImageView.setImageDrawable(null);
			// Clearing the tag makes a later non-null task always reload its thumbnail and makes
			// any pending load discard its result.
			previewImageView.setTag(null);
			Log.w(LOGTAG, "setTask encountered null FileUploadTask");
			return;
		}

		final Context ctx = getContext();

		// Load preview thumbnail
		if (!task.mUri.equals(previewImageView.getTag())) {
			final Uri uri = task.mUri;
			// The Uri is tagged before the load starts, so onPostExecute can drop a bitmap once
			// the row has been rebound to another file.
			previewImageView.setTag(uri);
			previewImageView.setImageDrawable(null);
			DisplayMetrics dm = previewImageView.getResources().getDisplayMetrics();
			// The thumbnail is 70dp square, converted to pixels with the screen density.
			final Point size = new Point((int) (70 * dm.density), (int) (70 * dm.density));
			new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... params) {
					return UploadHelper.getThumbnail(ctx.getContentResolver(), uri, size);
				}

				@Override
				protected void onPostExecute(Bitmap bitmap) {
					if (bitmap != null && uri.equals(previewImageView.getTag())) {
						previewImageView.setImageBitmap(bitmap);
					}
				}
			}.execute();
		}

		// Set status
		if (task.mStatus == FileUploadTask.Status.UPLOADING) {
			if (task.mProgress > 0 && task.mSize > 0) {
				// Per-mille progress computed in long arithmetic. Example: 300,000 of 1,200,000
				// bytes gives 250.
				progressBar.setProgress((int) (task.mProgress * 1000L / task.mSize));
				statusText.setText(ctx.getString(R.string.upload_status_sizes, Formatter.formatFileSize(ctx, task.mProgress), Formatter.formatFileSize(ctx, task.mSize)));
			} else {
				// With no byte counts yet, the row shows a connecting message with the owner.
				statusText.setText(ctx.getString(R.string.upload_status_connecting_as, task.mOwner));
			}
		} else if (task.mStatus == FileUploadTask.Status.IDLE) {
			statusText.setText(ctx.getString(R.string.upload_status_idle));
		} else if (task.mStatus == FileUploadTask.Status.ERROR_WITH_MESSAGE) {
			// An error keeps the last known progress visible next to the message.
			if (task.mProgress > 0 && task.mSize > 0) {
				progressBar.setProgress((int) (task.mProgress * 1000L / task.mSize));
			}
			if (task.mErrorMessage != null && task.mErrorMessage.length() > 0) {
				statusText.setText(task.mErrorMessage);
			}
		}
	}

	private final OnClickListener mCancelListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mTask != null) {
				mTask.cancel();
			}
		}
	};

	private final OnClickListener mRetryListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mTask != null) {
				mTask.retry();
			}
		}
	};
}
