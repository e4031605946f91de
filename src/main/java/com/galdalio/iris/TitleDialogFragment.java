/*
 * Shows an editable title dialog prefilled with the current title and, when OK is pressed, hands
 * the typed text to the hosting activity through TitleListener. Cancel closes the dialog without
 * calling back.
 */
package com.galdalio.iris;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

// Shows a dialog to allow typing a title for the current broadcast/video.
public final class TitleDialogFragment extends DialogFragment {
    private static final String TITLE = "title";
    static final String TAG = "titledialogfragment";

    interface TitleListener {
        void onTitleChange(String newTitle);
    }

    static TitleDialogFragment newInstance(String currentTitle) {
        final TitleDialogFragment fragment = new TitleDialogFragment();
        final Bundle args = new Bundle();
        // Kept in the arguments so the starting title survives recreation of the fragment; a null
        // title leaves the field empty.
        args.putString(TITLE, currentTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The field is read at click time, so the activity gets whatever was typed,
                // possibly an empty string; the host must implement TitleListener or the cast
                // throws.
                final Dialog dlg = getDialog();
                final TitleListener actListener = (TitleListener)getActivity();
                if (which == DialogInterface.BUTTON_POSITIVE && actListener != null && dlg != null) {
                    final EditText et = (EditText)dlg.findViewById(R.id.BroadcastTitleEditText);
                    actListener.onTitleChange(et.getText().toString());
                }
            }
        };

        final LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        final View titleLayout = layoutInflater.inflate(R.layout.dialog_broadcast_title, null);
        final EditText titleEditText = (EditText)titleLayout.findViewById(R.id.BroadcastTitleEditText);
        final Bundle args = getArguments();
        titleEditText.setText(args.getString(TITLE));

        final Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.broadcast_title_dialog_title)
                .setView(titleLayout)
                .setNegativeButton(R.string.broadcast_title_dialog_cancel, listener)
                .setPositiveButton(R.string.broadcast_title_dialog_ok, listener)
                .create();
        // SOFT_INPUT_STATE_VISIBLE opens the keyboard together with the dialog, and ADJUST_PAN
        // shifts the window instead of resizing it, so the text field stays in view.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return dialog;
    }
}
