/*
 * Shows an accept/reject dialog for an incoming talkback request and reports the user's choice,
 * tagged with the session id, to the hosting activity through ButtonListener. The session id,
 * caller and request text are kept in the fragment arguments, so they are still there when the
 * framework recreates the dialog.
 */
package com.galdalio.iris;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

// Show option to accept/reject incoming talkback request.
public final class TalkbackDialogFragment extends DialogFragment {
    private static final String SESSION_ID = "session_id";
    private static final String CALLER = "session_caller";
    private static final String REQUEST = "session_request";
    static final String TAG = "talkbackdialogfragment";

    interface ButtonListener {
        void onButtonClicked(int sessionId, int which);
    }

    static TalkbackDialogFragment newInstance(int sessionId, String caller, String request) {
        final TalkbackDialogFragment fragment = new TalkbackDialogFragment();
        final Bundle args = new Bundle();
        args.putInt(SESSION_ID, sessionId);
        args.putString(CALLER, caller);
        args.putString(REQUEST, request);
        fragment.setArguments(args);
        // Not cancelable, so Back or a tap outside cannot dismiss it; the user must press accept
        // or reject.
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final int sessionId = args.getInt(SESSION_ID);
        final String caller = args.getString(CALLER);
        final String request = args.getString(REQUEST);

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The host activity must implement ButtonListener or this cast throws; which is
                // BUTTON_POSITIVE for accept and BUTTON_NEGATIVE for reject, and a click after the
                // fragment is detached is dropped.
                final ButtonListener actListener = (ButtonListener)getActivity();
                if (actListener != null) {
                    actListener.onButtonClicked(sessionId, which);
                }
            }
        };

        final AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.talkback_dialog_title)
                .setNegativeButton(R.string.talkback_dialog_reject, listener)
                .setPositiveButton(R.string.talkback_dialog_accept, listener);
        // Null and empty strings both count as missing. Example: a caller name with an empty
        // request picks the caller-only message, and if both are missing the plain message is
        // used.
        if (caller != null && request != null && caller.length() > 0 && request.length() > 0) {
            b.setMessage(getString(R.string.talkback_dialog_message_caller_request, caller, request));
        } else if (caller != null && caller.length() > 0) {
            b.setMessage(getString(R.string.talkback_dialog_message_caller, caller));
        } else if (request != null && request.length() > 0) {
            b.setMessage(getString(R.string.talkback_dialog_message_request, request));
        } else {
            b.setMessage(getString(R.string.talkback_dialog_message_simple));
        }
        return b.create();
    }
}
