package com.tortedex.beqbe.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.tortedex.beqbe.green.R;

/**
 * Username and password sign-in. The sign-in button is enabled only while both fields hold text,
 * and its click handler is attached in onResume rather than through the builder.
 */
public class LoginDialog extends DialogFragment implements View.OnFocusChangeListener{
    private LoginDialogListener listener;
    private EditText usernameField, passwordField;
    private TextView errorView;

    public interface LoginDialogListener {
        void onLogin(String username, String password);
        void onForgotPassword();
    }

    /**
     * Runs after every edit to either field. The cast assumes getDialog() returns the AlertDialog that onCreateDialog
     * creates.
     */
    private TextWatcher fieldWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void afterTextChanged(Editable s) {
            AlertDialog dialog = (AlertDialog) LoginDialog.this.getDialog();
            Button submitButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

            if(areFieldsEmpty()){
                submitButton.setEnabled(false);
            }else{
                submitButton.setEnabled(true);
            }
        }
    };

    /**
     * Uses usernameField's window token, so onCreateDialog must have run first.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
        }
    }

    /**
     * Raw lengths, not trimmed: "  " counts as filled here and enables the button, but submit then
     * rejects it after trimming.
     */
    private boolean areFieldsEmpty(){
        return usernameField.getText().length() == 0 || passwordField.getText().length() == 0;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the LoginDialogListener so we can send events to the host
            listener = (LoginDialogListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast again assumes the android.app.AlertDialog built in onCreateDialog.
        final AlertDialog dialog = (AlertDialog) getDialog();
        Button submitButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // The button is enabled only while both fields hold text, as the watcher keeps it.
        submitButton.setEnabled(!areFieldsEmpty());
        // Attaching the listener to the button view skips AlertDialog's dismiss after click. The
        // dialog therefore stays open when input is rejected.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        Window window = LoginDialog.this.getDialog().getWindow();
        // Asks for the soft keyboard to be shown as soon as the window appears.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Pass null as the parent view because its going in the dialog layout
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.fragment_login_dialog, null);

        // INVISIBLE rather than GONE, with a fixed pixel height, keeps the error's space reserved.
        // Showing it later does not shift the fields.
        errorView = dialogView.findViewById(R.id.result);
        errorView.setVisibility(View.INVISIBLE);
        errorView.setHeight(110);

        usernameField = dialogView.findViewById(R.id.username);
        passwordField = dialogView.findViewById(R.id.password);

        usernameField.setOnFocusChangeListener(this);
        passwordField.setOnFocusChangeListener(this);
        final TextView forgottenPassword = dialogView.findViewById(R.id.forgotPassTxt);
        forgottenPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onForgotPassword();
            }
        });

        usernameField.addTextChangedListener(fieldWatcher);
        passwordField.addTextChangedListener(fieldWatcher);

        builder.setView(dialogView);
        // Both buttons get null listeners here; the positive one is wired in onResume. Not cancelable,
        // so a back press or outside touch does not close the dialog.
        builder
            .setPositiveButton(R.string.signin, null)
            .setNegativeButton(R.string.cancel, null)
            .setCancelable(false);
        // The fragment sets its own cancelable flag on the dialog when shown.
        setCancelable(false);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Does nothing after onDetach has cleared listener.
     */
    public void submit(){
        if(listener != null) {
            hideKeyboard();

            String username = usernameField.getText().toString();
            String password = passwordField.getText().toString();

            // Only non-blank values reach onLogin, and they are passed untrimmed. Otherwise the
            // error view is shown.
            if(!TextUtils.isEmpty(username.trim()) && !TextUtils.isEmpty(password.trim())) {
                listener.onLogin(username, password);
            }else{
                errorView.setVisibility(View.VISIBLE);
                errorView.requestFocus();
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focusing either field hides a shown error, so the message clears as the user starts
        // correcting.
        if(hasFocus && View.VISIBLE == errorView.getVisibility()){
            errorView.setVisibility(View.INVISIBLE);
        }
    }
}
