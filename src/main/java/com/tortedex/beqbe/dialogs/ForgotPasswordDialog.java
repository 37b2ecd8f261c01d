package com.tortedex.beqbe.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.tortedex.beqbe.green.R;

/**
 * Asks for the user's email and hands it to the host. Blank input shows a toast instead of calling
 * the host.
 */
public class ForgotPasswordDialog extends DialogFragment {
    private ForgotPasswordListener listener;
    private EditText usernameField;

    public interface ForgotPasswordListener {
        void onForgotPassword(String email);
    }

    public static ForgotPasswordDialog newInstance() {
        return new ForgotPasswordDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the ForgotPasswordListener so we can send events to the host
            listener = (ForgotPasswordListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }

    /**
     * Clearing listener here turns any later submit into a silent no-op.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Pass null as the parent view because its going in the dialog layout
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.fragment_forgot_dialog, null);

        // usernameField is assigned only here, so submit must not run before onCreateDialog.
        usernameField = dialogView.findViewById(R.id.username);

        builder.setView(dialogView);
        builder
            .setTitle("")
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    submit();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(dialog != null && ForgotPasswordDialog.this.getDialog().isShowing()){
                        dialog.dismiss();
                    }
                }
            });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void submit(){
        if(listener != null) {
            String username = usernameField.getText().toString();

            // Whitespace-only input counts as empty and never reaches the listener.
            if(!TextUtils.isEmpty(username.trim())) {
                listener.onForgotPassword(username);
            }else{
                Toast.makeText(getContext(), R.string.valid_email, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
