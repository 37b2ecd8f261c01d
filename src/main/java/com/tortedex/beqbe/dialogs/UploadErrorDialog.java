package com.tortedex.beqbe.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.tortedex.beqbe.green.R;

/**
 * A fixed upload-error message with a single OK button. It needs no arguments, and OK is the only
 * way back to the host.
 */
public class UploadErrorDialog extends androidx.fragment.app.DialogFragment {
    // Use this instance of the interface to deliver action events
    UploadErrorListener listener;

    /**
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface UploadErrorListener {
        void onOk();
    }

    /**
     * The context given to onAttach must implement UploadErrorListener. Any other context makes this
     * throw a ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the UploadErrorListener so we can send events to the host
            listener = (UploadErrorListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyleDos);

        builder.setTitle(R.string.cube_upload_error_title)
                .setMessage(R.string.cube_upload_error_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // This is the only button, so every callback to the host comes through here.
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the positive button event back to the host activity
                        listener.onOk();
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
