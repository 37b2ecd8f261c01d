/*
 * Runs the registration form, with username, email, password, repeated password and a terms
 * checkbox, checking them live and handing them to the host as a User. Every watcher and focus
 * listener adds or removes keyed messages in the shared errors map and ends in updateErrorView,
 * which shows one message and decides again whether Register is enabled. The email format,
 * password length and full repeat match checks start only after the field's focus listener sets
 * its flag, and revalidateAll then re-runs them on later edits. onCreateDialog must run before any
 * listener fires, and onResume wires the Register button.
 */
package com.tortedex.beqbe.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.User;
import com.tortedex.beqbe.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class RegisterDialog extends DialogFragment implements View.OnFocusChangeListener{
    private RegisterDialogListener listener;
    private EditText usernameField, passwordField , repasswordField, emailField;
    private CheckBox termsCheckBox;
    private TextView errorView;
    /**
     * Makes the button start disabled only on the first onResume. A later onResume keeps whatever state the
     * validators set.
     */
    private boolean submitDisabledOnStart = true;
    /**
     * Maps a rule key such as "email_valid" to its message; any entry shows the error view and
     * disables Register. Keys are only put or removed, so each rule holds at most one message.
     */
    private Map<String, String> errors = new HashMap<>();

    /**
     * emailFocusLost and passwordFocusLost are set by their focus listeners and never cleared
     * here; once set, revalidateAll re-checks email format and password length on every edit.
     */
    private boolean emailFocusLost = false;
    private boolean passwordFocusLost = false;
    /**
     * Once set, switches validateRepasswordMatch from the prefix test to full equality for the
     * rest of the dialog's life.
     */
    private boolean repasswordFocusLost = false;

    public interface RegisterDialogListener {
        void onRegister(User user);
        void onTermsClicked();
    }

    private TextWatcher usernameWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void afterTextChanged(Editable s) {
            // Username gets only the empty check and no revalidateAll, since no format rule in
            // revalidateAll depends on it.
            validateUsername(true);
            updateErrorView();
        }
    };

    private TextWatcher emailWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void afterTextChanged(Editable s) {
            validateEmail(true);
            // Editing email also re-runs the format checks of fields already left and the repeat
            // match, so messages for other fields refresh too.
            revalidateAll();

            updateErrorView();
        }
    };

    /**
     * Fires on both focus gain and loss. The format check runs on loss, or on gain once password,
     * repeat and username are all filled; the validate methods called with false return true for
     * an empty field and write nothing. Example: with the other three filled, tapping into an
     * empty email adds "email_valid" at once.
     */
    private View.OnFocusChangeListener emailFocusListener = (v, hasFocus) -> {
        if(!hasFocus || // Knowing if a view had focus must be known only when the focus changes.
                allTrue( // All other fields in turn, must be non-empty.
                        !validatePassword(false),
                        !validateRepassword(false),
                        !validateUsername(false)
                )
            )
        {
            emailFocusLost = true;
            validateEmailFormat();
        }

        updateErrorView();
    };

    private TextWatcher passwordWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void afterTextChanged(Editable s) {
            validatePassword(true);
            revalidateAll();

            updateErrorView();
        }
    };

    /**
     * Same rule as the email listener, checking password length; a focus gain with email, repeat
     * and username filled also sets passwordFocusLost.
     */
    private View.OnFocusChangeListener passwordFocusListener = (v, hasFocus) -> {
        if(!hasFocus || // Knowing if a view had focus must be known only when the focus changes.
                allTrue( // All other fields in turn, must be non-empty.
                        !validateEmail(false),
                        !validateRepassword(false),
                        !validateUsername(false)
                )
            )
        {
            passwordFocusLost = true;
            validatePasswordLength();
        }

        updateErrorView();
    };

    private TextWatcher repasswordWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void afterTextChanged(Editable s) {
            validateRepassword(true);
            revalidateAll();

            updateErrorView();
        }
    };

    private View.OnFocusChangeListener repasswordFocusListener = (v, hasFocus) -> {
        if(!hasFocus || // Knowing if a view had focus must be known only when the focus changes.
                allTrue( // All other fields in turn, must be non-empty.
                        !validateEmail(false),
                        !validatePassword(false),
                        !validateUsername(false)
                )
            )
        {
            // The flag is set before the match, so this check already needs full equality rather
            // than a prefix.
            repasswordFocusLost = true;
            validateRepasswordMatch();
        }

        updateErrorView();
    };

    /**
     * Terms only updates its own key and the button; no other field is re-checked.
     */
    private CompoundButton.OnCheckedChangeListener termsListener = (c, checked) -> {
        validateTerms(true);
        updateErrorView();
    };

    /**
     * Returns true when the field is empty after trimming, so "   " counts as empty. With addError
     * false it only reports and leaves errors untouched; the other three validate methods that
     * take addError follow the same rule.
     */
    private boolean validateUsername(boolean addError){
        boolean empty = usernameField.getText().toString().trim().length() == 0;

        if(addError){
            if(empty){
                errors.put("username_empty", getResources().getString(R.string.error_campo_nombre_vacio));
            }else{
                if (errors.get("username_empty") != null) {
                    errors.remove("username_empty");
                }
            }
        }

        return empty;
    }

    /**
     * Reads the fields untrimmed and does no checking of its own; it is reached only through the
     * Register button, whose enabled state updateSubmitButton keeps. Does nothing once onDetach
     * has cleared listener.
     */
    private void submit(){
        if(listener != null) {
            User user = new User();
            user.name = usernameField.getText().toString();
            user.email = emailField.getText().toString();
            user.password = passwordField.getText().toString();
            user.password_confirmation = repasswordField.getText().toString();
            user.terms_of_use = termsCheckBox.isChecked();
            user.locale = Utils.getLocale(getContext());
            user.mobile = 1;

            listener.onRegister(user);
        }
    }

    private void updateErrorView() {
        if(errors.isEmpty()){
            errorView.setVisibility(View.INVISIBLE);
        }else{
            // Reached only with a non-empty map, so index 0 exists. HashMap order is not insertion
            // order, so with several errors the one shown is whichever key iterates first.
            errorView.setText(errors.get(Objects.requireNonNull(errors.keySet().toArray())[0]));
            errorView.setVisibility(View.VISIBLE);
        }

        // Runs after the visibility change because updateSubmitButton reads that visibility
        // through isErrorVisible.
        updateSubmitButton();
    }

    /**
     * True for no arguments. Every argument is evaluated before the call, so an early false skips
     * none of the checks.
     */
    private boolean allTrue(boolean ...args) {
        for (boolean current : args){
            if(!current){
                return false;
            }
        }

        return true;
    }

    private void revalidateAll() {
        if (emailFocusLost) {
            validateEmailFormat();
        }

        if (passwordFocusLost) {
            validatePasswordLength();
        }

        // Runs on every revalidation; until repasswordFocusLost is set it only needs the repeat to
        // be a prefix of the password, so an empty repeat passes.
        validateRepasswordMatch();
    }

    private void updateSubmitButton(){
        AlertDialog dialog = (AlertDialog) getDialog();

        if (dialog != null) {
            Button submitButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Enabled only when no text field is empty, no message is showing and terms are
            // checked; the empty checks pass false, so they add no messages here.
            boolean fieldsOK = allTrue( // All fields must be valid
                    !hasAnyEmptyField(),
                    !isErrorVisible(),
                    validateTerms(false)
                );

            if(fieldsOK){
                submitButton.setEnabled(true);
            }else{
                submitButton.setEnabled(false);
            }
        }
    }

    /**
     * Does nothing when getActivity() is null or no view has focus.
     */
    private void hideKeyboard() {
        Activity context = getActivity();

        if(context == null)
            return;

        View activeView = context.getCurrentFocus();

        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE
        );

        if (imm != null && activeView != null) {
            imm.hideSoftInputFromWindow(activeView.getWindowToken(), 0);
        }
    }

    private boolean isErrorVisible(){
        // Any state other than INVISIBLE, GONE included, counts as showing.
        return View.INVISIBLE != errorView.getVisibility();
    }

    private boolean hasAnyEmptyField(){
        // Stops at the first empty field; with false passed, none of these touch errors.
        return validateUsername(false) ||
                validateEmail(false) ||
                validatePassword(false) ||
                validateRepassword(false);
    }

    /**
     * Returns true when checked, the opposite sense from the empty checks, so callers use it
     * without negation.
     */
    private boolean validateTerms(boolean addError){
        boolean accepted = termsCheckBox.isChecked();

        if(addError) {
            if (!accepted) {
                errors.put("condiciones", getResources().getString(R.string.aceptar_condiciones));
            } else {
                if (errors.get("condiciones") != null) {
                    errors.remove("condiciones");
                }
            }
        }

        return accepted;
    }

    private boolean validateEmail(boolean addError){
        boolean empty = emailField.getText().toString().trim().length() == 0;

        if(addError){
            if(empty){
                errors.put("email_empty", getResources().getString(R.string.error_campo_correo_vacio));
            } else {
                if (errors.get("email_empty") != null) {
                    errors.remove("email_empty");
                }
            }
        }

        return empty;
    }

    /**
     * Has no addError flag and always writes its result. The text is not trimmed and matches()
     * must cover the whole string, so a trailing space makes an address fail.
     */
    private void validateEmailFormat() {
        boolean valid = Patterns.EMAIL_ADDRESS.matcher(emailField.getText().toString()).matches();

        if(!valid){
            errors.put("email_valid", getResources().getString(R.string.invalid_email));
        }else{
            if (errors.get("email_valid") != null) {
                errors.remove("email_valid");
            }
        }
    }

    private boolean validatePassword(boolean addError) {
        boolean empty = passwordField.getText().toString().trim().length() == 0;

        if(addError){
            if(empty){
                errors.put("password_empty", getResources().getString(R.string.error_campo_contrasena_vacio));
            }else {
                if (errors.get("password_empty") != null) {
                    errors.remove("password_empty");
                }
            }
        }

        return empty;
    }

    /**
     * The untrimmed length counts spaces: "1234567" (7) adds "password_valid", "12345678" (8)
     * removes it.
     */
    private void validatePasswordLength() {
        boolean secure = passwordField.getText().length() >= 8;

        if(!secure){
            errors.put("password_valid", getResources().getString(R.string.contrasena_no_segura_ocho));
        }else{
            if (errors.get("password_valid") != null) {
                errors.remove("password_valid");
            }
        }
    }

    private boolean validateRepassword(boolean addError) {
        boolean empty = repasswordField.getText().toString().trim().length() == 0;

        if(addError){
            if(empty){
                errors.put("repassword_empty", getResources().getString(R.string.error_campo_repeticion_contrasena_vacio));
            }else {
                if (errors.get("repassword_empty") != null) {
                    errors.remove("repassword_empty");
                }
            }
        }

        return empty;
    }

    /**
     * Example with password "abcdefgh": typing "abc" passes the prefix test, but after leaving the
     * field with "abc" equality fails and "repassword_valid" is added. A repeat longer than the
     * password fails either way.
     */
    private void validateRepasswordMatch() {
        boolean equals;

        // While the repeat field still has focus, only a prefix of the password is required
        if (repasswordFocusLost) {
            equals = passwordField.getText().toString().equals(
                repasswordField.getText().toString()
            );
        } else {
            equals = passwordField.getText().toString().startsWith(
                repasswordField.getText().toString()
            );
        }

        if(!equals){
            errors.put("repassword_valid", getResources().getString(R.string.contrasena_no_igual));
        }else{
            if (errors.get("repassword_valid") != null) {
                errors.remove("repassword_valid");
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        // The host context must implement RegisterDialogListener; any other context ends in a
        // ClassCastException.
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the RegisterDialogListener so we can send events to the host
            listener = (RegisterDialogListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once cleared, submit and the terms link do nothing.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        final AlertDialog dialog = (AlertDialog) getDialog();

        // getDialog() may be null here, so the button is touched only when a dialog exists.
        if (dialog != null) {
            Button submitButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

            if(submitDisabledOnStart){
                submitButton.setEnabled(false);
                submitDisabledOnStart = false;
            }

            // Setting the Button's own click listener replaces AlertDialog's handler, so a click
            // runs submit and leaves the dialog open. Each resume replaces the previous listener.
            submitButton.setOnClickListener(v -> submit());
        }

        Window window = Objects.requireNonNull(RegisterDialog.this.getDialog().getWindow());
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

        LayoutInflater inflater = Objects.requireNonNull(getActivity()).getLayoutInflater();
        // Pass null as the parent view because its going in the dialog layout
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.fragment_register_dialog, null);

        errorView = dialogView.findViewById(R.id.result);
        errorView.setVisibility(View.INVISIBLE);
        // INVISIBLE rather than GONE keeps the 110-pixel slot, so showing a message does not move
        // the fields.
        errorView.setHeight(110);

        usernameField = dialogView.findViewById(R.id.username);
        passwordField = dialogView.findViewById(R.id.password);
        emailField = dialogView.findViewById(R.id.userEmail);
        repasswordField = dialogView.findViewById(R.id.passwordRepeat);
        termsCheckBox = dialogView.findViewById(R.id.condicionesCheck);

        // A View holds one focus listener, so the calls further down replace these for email,
        // password and repeat; only username keeps this class's empty onFocusChange.
        usernameField.setOnFocusChangeListener(this);
        passwordField.setOnFocusChangeListener(this);
        repasswordField.setOnFocusChangeListener(this);
        emailField.setOnFocusChangeListener(this);
        final TextView termsTxt = dialogView.findViewById(R.id.txtConditions);
        // Guarded because listener is null after onDetach.
        termsTxt.setOnClickListener(v -> {
            if(listener != null){
                listener.onTermsClicked();
            }
        });

        // Listeners are attached only after every field is found, since the watchers read the
        // other fields through the validate methods.
        usernameField.addTextChangedListener(usernameWatcher);
        emailField.addTextChangedListener(emailWatcher);
        emailField.setOnFocusChangeListener(emailFocusListener);
        passwordField.addTextChangedListener(passwordWatcher);
        passwordField.setOnFocusChangeListener(passwordFocusListener);
        repasswordField.addTextChangedListener(repasswordWatcher);
        repasswordField.setOnFocusChangeListener(repasswordFocusListener);
        termsCheckBox.setOnCheckedChangeListener(termsListener);

        builder.setView(dialogView);
        // The null positive listener is replaced in onResume; Cancel keeps AlertDialog's default
        // of dismissing after a click.
        builder
            .setPositiveButton(R.string.register, null)
            .setNegativeButton(R.string.cancel, null)
            .setCancelable(false);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The soft keyboard was requested visible in onResume, so it is hidden again when the dialog
        // goes away.
        hideKeyboard();
    }

    /**
     * Only username focus events arrive here, and they are ignored.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }
}
