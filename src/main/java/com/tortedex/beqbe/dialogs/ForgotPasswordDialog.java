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

import androidx.fragment.app.b_2;

import com.tortedex.beqbe.green.R;

/**
 * Asks for the user's email and hands it to the host. Blank input shows a toast instead of calling
 * the host.
 */
public class ForgotPasswordDialog extends b_2 {
    private ForgotPasswordListener listener;
    private EditText usernameField;

    public interface ForgotPasswordListener {
        void onForgotPassword(String email);
    }

    public static ForgotPasswordDialog newInstance() {
        return new ForgotPasswordDialog();
    }

    @Override
    public void B0(Context context) {
        super.B0(context);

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
    public void M0() {
        super.M0();
        listener = null;
    }

    @Override
    public Dialog b2(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(H(), R.style.AppCompatAlertDialogStyle);

        LayoutInflater inflater = H().getLayoutInflater();
        // Pass null as the parent view because its going in the dialog layout
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.fragment_forgot_dialog, null);

        // usernameField is assigned only here, so submit must not run before b2.
        usernameField = dialogView.findViewById(R.id.username);

        builder.o(dialogView);
        builder
            .n("")
            .k(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    submit();
                }
            })
            .i(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(dialog != null && ForgotPasswordDialog.this.Z1().isShowing()){
                        dialog.dismiss();
                    }
                }
            });

        // Create the AlertDialog object and return it
        return builder.a();
    }

    public void submit(){
        if(listener != null) {
            String username = usernameField.getText().toString();

            // Whitespace-only input counts as empty and never reaches the listener.
            if(!TextUtils.isEmpty(username.trim())) {
                listener.onForgotPassword(username);
            }else{
                Toast.makeText(O(), R.string.valid_email, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
