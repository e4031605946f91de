/*
 * Shows a dialog that asks for an email address and, when the positive button is pressed, sends a
 * password-reset request through IrisApi, reporting the outcome in a toast. newInstance stores the
 * email in the argument bundle, and onCreateDialog reads it back to prefill the field. Both
 * buttons share one listener, but only the positive button calls tryResetPassword. That method
 * checks for empty input and a network before calling the API, and its callback picks the most
 * specific error text it can find in the JSON response.
 */
package com.galdalio.iris;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResetDialogFragment extends DialogFragment {
    static final String TAG = "resetdialogfragment";
    private static final String EMAIL = "email";

    /**
     * The email travels in the fragment arguments rather than a field, so it is still there when
     * the framework recreates the fragment.
     */
    static ResetDialogFragment newInstance(String email) {
        ResetDialogFragment f = new ResetDialogFragment();

        Bundle args = new Bundle();
        args.putString(EMAIL, email);
        f.setArguments(args);
        return f;
    }

    void tryResetPassword(String email) {
        final Context context = getActivity();
        final Resources res = getResources();

        // The caller trims the input first, so a blank entry returns here silently with no toast
        // and no request.
        if (email.isEmpty()) {
            return;
        }

        if (!IrisApi.hasNetwork(context)) {
            Toast.makeText(context, R.string.no_network_toast, Toast.LENGTH_SHORT).show();
            return;
        }

        IrisApi.resetPassword(context, email, new IrisApi.Callback() {
            @Override
            public void onDone(int responseCode, JSONObject response) {
                // Only 200 counts as success; every other code, including other 2xx codes, goes
                // through the error lookup below.
                if (responseCode == 200) {
                    Toast.makeText(context, R.string.password_reset_toast_ok, Toast.LENGTH_LONG).show();
                } else {
                    // The lookup order is error.message.email[0], then
                    // error.message.non_field_errors[0], then error.message read as a string, then
                    // the generic response-code toast. For example,
                    // {"error":{"message":{"email":["unknown"]}}} shows the reset-failed text with
                    // "unknown".
                    JSONObject error = null;
                    if (response != null) {
                        error = response.optJSONObject("error");
                    }
                    if (error != null) {
                        JSONObject message = error.optJSONObject("message");
                        if (message != null) {
                            JSONArray emails = message.optJSONArray("email");
                            // isNull(0) is also true for an empty array, so an empty list falls
                            // through to the next check instead of showing an empty message.
                            if (emails != null && !emails.isNull(0)) {
                                String errorMessage = emails.optString(0);
                                Toast.makeText(context, res.getString(R.string.password_reset_toast_failed_message, errorMessage), Toast.LENGTH_LONG).show();
                                return;
                            }
                            JSONArray nonFieldErrors = message.optJSONArray("non_field_errors");
                            if (nonFieldErrors != null && !nonFieldErrors.isNull(0)) {
                                String errorMessage = nonFieldErrors.optString(0);
                                Toast.makeText(context, res.getString(R.string.password_reset_toast_failed_message, errorMessage), Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        // optString returns an empty string when the key is absent, so the length
                        // check sends that case on to the generic toast.
                        String errorMessage = error.optString("message");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Toast.makeText(context, res.getString(R.string.password_reset_toast_failed_message, errorMessage), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // This is reached when the body is null or holds no usable error text, so the
                    // user at least sees the numeric code.
                    Toast.makeText(context, res.getString(R.string.unexpected_response_code_toast, responseCode), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is read from the live dialog at click time, so any edits the user made
                // to the prefilled email are used.
                Dialog d = getDialog();
                if (which == DialogInterface.BUTTON_POSITIVE && d != null) {
                    EditText emailEditText = (EditText) d.findViewById(R.id.ResetPasswordEditText);
                    String email = emailEditText.getText().toString().trim();
                    tryResetPassword(email);
                }
            }
        };

        View linearLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_password_reset, null);

        EditText emailEdittext = (EditText) linearLayout.findViewById(R.id.ResetPasswordEditText);
        emailEdittext.setText(getArguments().getString(EMAIL));

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.password_reset_dialog_title)
                .setView(linearLayout)
                .setNegativeButton(R.string.password_reset_dialog_cancel, clickListener)
                .setPositiveButton(R.string.password_reset_dialog_ok, clickListener)
                .create();
        // This shows the keyboard as soon as the dialog opens and pans the window, so the field
        // stays visible above the keyboard.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return dialog;
    }
}
