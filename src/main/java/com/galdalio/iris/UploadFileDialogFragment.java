/*
 * Shows a confirmation dialog for uploading one chosen content Uri, with an editable title, the
 * file's display name and a thumbnail, both loaded off the main thread. newInstance stores the Uri
 * string and title in the fragment arguments, and onCreateDialog reads them back, inflates the
 * view, starts the two background loads and wires both buttons to one click listener. When the
 * positive button is pressed, the current filename text and the edited title go to the host
 * activity through UploadMetadataListener.
 */
package com.galdalio.iris;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public final class UploadFileDialogFragment extends DialogFragment {
    /**
     * Argument keys written by newInstance and read by onCreateDialog, so the two must stay in
     * step.
     */
    private static final String URI = "uri";
    private static final String TITLE = "title";
    /**
     * The host activity must implement this, because the click listener casts getActivity() to it.
     */
    interface UploadMetadataListener {
        public void onUpload(Uri uri, String filename, String title);
    }
    static final String TAG = "uploadfiledialogfragment";
    /**
     * Values go into the arguments Bundle rather than fields, so they are still there when the
     * framework recreates the fragment with its empty constructor.
     */
    static UploadFileDialogFragment newInstance(String uri, String title) {
        UploadFileDialogFragment f = new UploadFileDialogFragment();
        Bundle args = new Bundle();
        args.putString(URI, uri);
        args.putString(TITLE, title);
        f.setArguments(args);
        return f;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Precondition: the uri argument must be set, as newInstance does.
        final Uri uri = Uri.parse(getArguments().getString(URI));
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int button) {
                // The views are read from the live dialog at click time, so the title carries the
                // user's edits and the filename holds whatever the background lookup has written
                // by then.
                final Dialog d = UploadFileDialogFragment.this.getDialog();
                final UploadMetadataListener actListener =
                        (UploadMetadataListener) UploadFileDialogFragment.this.getActivity();
                // Only the positive button acts, and cancel just lets the dialog close. The null
                // checks skip the callback when the fragment is detached or has no dialog.
                if (button == DialogInterface.BUTTON_POSITIVE && actListener != null && d != null) {
                    EditText titleEditText = (EditText) d.findViewById(R.id.UploadTitleEditText);
                    TextView filenameTextView = (TextView) d.findViewById(R.id.UploadFilenameTextView);
                    actListener.onUpload(uri, filenameTextView.getText().toString(),
                            titleEditText.getText().toString());
                }
            }
        };
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_upload_file, null);
        ImageView thumbnail = (ImageView) dialogView.findViewById(R.id.UploadPreviewImage);
        EditText title = (EditText) dialogView.findViewById(R.id.UploadTitleEditText);
        TextView filename = (TextView) dialogView.findViewById(R.id.UploadFilenameTextView);
        title.setText(getArguments().getString(TITLE));
        // Both loads are asynchronous, so the dialog is returned and shown before the name or
        // picture arrives.
        updateFilename(getActivity().getContentResolver(), filename, uri);
        updateThumbnail(getActivity().getContentResolver(), thumbnail, uri);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.upload_dialog_title)
                .setView(dialogView)
                .setNegativeButton(R.string.upload_dialog_cancel, listener)
                .setPositiveButton(R.string.upload_dialog_upload, listener).create();
        // Opens the soft keyboard with the dialog so the title can be edited at once, and pans
        // rather than resizes so the layout stays intact.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return dialog;
    }

    /**
     * Returns without doing anything if any argument is null. The display name is looked up on a
     * background thread, and a null result is shown as empty text.
     */
    private static void updateFilename(final ContentResolver resolver, final TextView view, final Uri uri) {
        if (resolver == null || view == null || uri == null) {
            return;
        }
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return UploadHelper.getDisplayName(resolver, uri);
            }
            @Override
            protected void onPostExecute(final String filename) {
                view.setText(filename == null ? "" : filename);
            }
        };
        task.execute();
    }

    private static void updateThumbnail(final ContentResolver resolver, final ImageView view, final Uri uri) {
        if (resolver == null || view == null || uri == null) {
            return;
        }
        // Clears any previous image first, so a stale picture is never shown; if the load yields
        // null, the view stays empty.
        view.setImageDrawable(null);
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        // The 160 by 90 dp request is converted to pixels. For example, density 2.0 gives 320x180,
        // and density 1.5 gives 240x135, with the cast dropping any fraction.
        int width = (int) (160 * metrics.density);
        int height = (int) (90 * metrics.density);
        final Point size = new Point(width, height);
        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... unused) {
                return UploadHelper.getThumbnail(resolver, uri, size);
            }
            @Override
            protected void onPostExecute(final Bitmap bitmap) {
                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                }
            }
        };
        task.execute();
    }
}
