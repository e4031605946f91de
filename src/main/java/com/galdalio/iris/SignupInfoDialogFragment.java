/*
 * Builds the sign-up information dialog from an inflated layout and forwards clicks on its
 * reset-password and website buttons to the hosting activity. The dialog's own close button only
 * dismisses it.
 */
package com.galdalio.iris;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

// Shows info about sign up, with buttons to reset the password and to visit the website.
public class SignupInfoDialogFragment extends DialogFragment {
    static final String TAG = "signupdialogfragment";

    static SignupInfoDialogFragment newInstance() {
        return new SignupInfoDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The close button needs no action: an AlertDialog button dismisses the dialog after its
        // listener runs, so an empty listener is enough.
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        };

        final LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        final View signupInfoLayout = layoutInflater.inflate(R.layout.dialog_signup_info, null);

        // Activities that use this fragment must implement the information button listener.
        final View.OnClickListener clickListener = (View.OnClickListener)getActivity();
        // Both buttons share the activity's listener, so its onClick must check the clicked view's
        // id to tell the two actions apart.
        signupInfoLayout.findViewById(R.id.SignupInfoResetPasswordButton).setOnClickListener(clickListener);
        signupInfoLayout.findViewById(R.id.SignupInfoVisitGaldalioButton).setOnClickListener(clickListener);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.signup_info_dialog_title)
                .setView(signupInfoLayout)
                .setPositiveButton(R.string.signup_info_close_button, listener)
                .create();
    }
}
