/*
 * Shows a username and password form and keeps the login button enabled only while the trimmed
 * username and the password are both non-empty. Submitting, by the button or by Enter/Done on the
 * password field, locks the form, shows a spinner and calls IrisApi.login asynchronously. The
 * callback unlocks the form and then either shows a toast describing the failure, or stores the
 * username and token in Settings and starts ViewfinderActivity. onClick also handles the ids of
 * the signup-info dialog's buttons, which open a reset-password dialog prefilled with the username
 * or launch a web page.
 */
package com.galdalio.iris;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public final class LoginActivity extends Activity implements TextWatcher, View.OnClickListener,
        TextView.OnEditorActionListener {

    private EditText mUsername;
    private EditText mPassword;
    private Button mLogin;
    private Button mSignupInfo;
    private ProgressBar mSpinner;
    /**
     * Shared settings store, written only after a login response carries a non-empty token.
     */
    private Settings mSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettings = Settings.getInstance(this);
        setContentView(R.layout.activity_login);
        mUsername = (EditText) findViewById(R.id.UsernameEditText);
        mPassword = (EditText) findViewById(R.id.PasswordEditText);
        mLogin = (Button) findViewById(R.id.LoginButton);
        mSignupInfo = (Button) findViewById(R.id.CantLoginButton);
        mSpinner = (ProgressBar) findViewById(R.id.LoginSpinner);
        mUsername.addTextChangedListener(this);
        mPassword.addTextChangedListener(this);
        mPassword.setOnEditorActionListener(this);
        mLogin.setOnClickListener(this);
        // Starts disabled because both fields are empty at creation; afterTextChanged re-evaluates
        // it after every edit of either field.
        mLogin.setEnabled(false);
        mSignupInfo.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With these cleared, tryLogin's guard and afterTextChanged's check return early, and a
        // pending login callback sees a changed spinner and does nothing.
        mUsername = null;
        mPassword = null;
        mLogin = null;
        mSpinner = null;
    }

    // Implement OnClickListener
    @Override
    public void onClick(View view) {
        // The ids are distinct, so at most one of these independent branches runs per click.
        if (view.getId() == R.id.LoginButton) {
            tryLogin();
        }
        if (view.getId() == R.id.CantLoginButton) {
            showSignupInfoDialog();
        }
        if (view.getId() == R.id.SignupInfoResetPasswordButton) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // Any open signup-info dialog and any earlier reset dialog are removed in the same
            // transaction that shows the new one, so only one reset dialog is on screen.
            Fragment prev = getFragmentManager().findFragmentByTag(SignupInfoDialogFragment.TAG);
            if (prev != null) {
                ft.remove(prev);
            }
            prev = getFragmentManager().findFragmentByTag(ResetDialogFragment.TAG);
            if (prev != null) {
                ft.remove(prev);
            }
            try {
                ResetDialogFragment.newInstance(mUsername.getText().toString().trim())
                        .show(ft, ResetDialogFragment.TAG);
            } catch (Exception e) {
            }
        }
        if (view.getId() == R.id.SignupInfoVisitGaldalioButton) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag(SignupInfoDialogFragment.TAG);
            if (prev != null) {
                ft.remove(prev);
            }
            // Allowing state loss lets the dialog removal commit even if the activity state was
            // already saved, before the browser is launched.
            ft.commitAllowingStateLoss();
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://galdalio.com/live-streaming-sdk"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

    // Implement OnEditorActionListener
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (view.getId() != R.id.PasswordEditText) {
            return false;
        }
        // Soft-keyboard actions usually pass a null event, so the Done action id is checked
        // separately from a hardware Enter key.
        final boolean enterKey = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
        final boolean doneAction = actionId == EditorInfo.IME_ACTION_DONE;
        if (enterKey || doneAction) {
            tryLogin();
            // Returning true consumes the action so the keyboard does not handle it further.
            return true;
        }
        return false;
    }

    // Implement TextWatcher
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    // Implement TextWatcher
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    // Implement TextWatcher
    @Override
    public void afterTextChanged(Editable s) {
        if (mLogin != null) {
            mLogin.setEnabled(validInputFields());
        }
    }

    private boolean validInputFields() {
        // The username is trimmed but the password is not, so a username of "  " fails while a
        // password of " " passes.
        return mUsername != null && mUsername.getText().toString().trim().length() > 0
                && mPassword != null && mPassword.getText().toString().length() > 0;
    }

    /** Try logging in using the user-provided credentials. */
    void tryLogin() {
        if (mUsername == null || mPassword == null || mLogin == null || mSpinner == null) {
            return;
        }
        final Context ctx = getApplicationContext();
        // Connectivity is checked before the fields, so an offline user with empty fields sees
        // only the no-network toast.
        if (!IrisApi.hasNetwork(ctx)) {
            Toast.makeText(ctx, R.string.no_network_toast, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!validInputFields()) {
            Toast.makeText(ctx, R.string.empty_credentials_toast, Toast.LENGTH_SHORT).show();
            return;
        }
        // Locking every input and button stops edits and a second request while this one is
        // pending.
        mUsername.setEnabled(false);
        mPassword.setEnabled(false);
        mLogin.setEnabled(false);
        mSignupInfo.setEnabled(false);
        mSpinner.setVisibility(View.VISIBLE);
        // Captured so the callback can tell whether onDestroy has since cleared mSpinner.
        final ProgressBar mySpinner = mSpinner;
        // Trimmed once and captured, so the stored username is exactly the one sent.
        final String irisUsername = mUsername.getText().toString().trim();
        IrisApi.login(ctx, irisUsername, mPassword.getText().toString(),
                new IrisApi.Callback() {
            @Override
            public void onDone(int responseCode, JSONObject response) {
                // After onDestroy, mSpinner is null and no longer equals the captured spinner, so
                // no cleared views are touched.
                if (mySpinner != mSpinner) {
                    // Stale callback; treat as cancelled.
                    return;
                }
                mSpinner.setVisibility(View.GONE);
                mUsername.setEnabled(true);
                mPassword.setEnabled(true);
                // Re-enabled from the field contents rather than unconditionally.
                mLogin.setEnabled(validInputFields());
                mSignupInfo.setEnabled(true);
                // A response code of 0 is reported as no response from the server.
                if (responseCode == 0) {
                    Toast.makeText(ctx, R.string.no_response_toast, Toast.LENGTH_LONG).show();
                    return;
                }
                // A non-zero code without a JSON body is shown as an unexpected response code.
                if (response == null) {
                    Toast.makeText(
                            ctx,
                            getString(R.string.unexpected_response_code_toast, responseCode),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // A missing, null or empty token counts as failure; the server's error.message is
                // shown when present, otherwise the response code.
                if (response.isNull("token") || response.optString("token").isEmpty()) {
                    JSONObject error = response.optJSONObject("error");
                    if (error != null && !error.isNull("message")) {
                        Toast.makeText(
                                ctx,
                                getString(R.string.login_failed_message_toast, error
                                        .optString("message")), Toast.LENGTH_LONG).show();
                        return;
                    }
                    Toast.makeText(
                            ctx,
                            getString(R.string.unexpected_response_code_toast, responseCode),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The name field is optional; when present it becomes the stored author.
                mSettings.storeIrisCredentials(irisUsername, response.optString("token"));
                if (!response.isNull("name")) {
                    mSettings.setAuthor(response.optString("name"));
                }
                startActivity(new Intent(ctx, ViewfinderActivity.class));
            }
        });
    }

    private void showSignupInfoDialog() {
        // Removes any existing instance by tag before showing, so repeated taps leave a single
        // dialog.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(SignupInfoDialogFragment.TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        try {
            SignupInfoDialogFragment.newInstance().show(ft, SignupInfoDialogFragment.TAG);
        } catch (Exception e) {
        }
    }

}
