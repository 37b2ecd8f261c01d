package com.tortedex.beqbe.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.tortedex.beqbe.green.R;

/**
 * Shows a title, a message and an OK button that reports to the host. A Cancel button is shown
 * unless turned off.
 */
public class NoticeDialog extends DialogFragment {

    // Use this instance of the interface to deliver action events
    NoticeDialogListener listener;

    /**
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface NoticeDialogListener {
        void onOk();
    }

    /**
     * The keys "title" and "text" must match the ones read back in onCreateDialog. No "showNegButton" flag is
     * stored here, so this form shows Cancel.
     */
    public static NoticeDialog newInstance(int title, int message) {
        NoticeDialog frag = new NoticeDialog();
        Bundle args = new Bundle();

        args.putInt("title", title);
        args.putInt("text", message);
        frag.setArguments(args);

        return frag;
    }

    /**
     * Pass showNegButton false to leave out the Cancel button, which reduces the dialog to OK
     * only.
     */
    public static NoticeDialog newInstanceWithNegButton(int title, int text, boolean showNegButton) {
        NoticeDialog frag = new NoticeDialog();
        Bundle args = new Bundle();

        args.putInt("title", title);
        args.putInt("text", text);
        args.putBoolean("showNegButton", showNegButton);
        frag.setArguments(args);

        return frag;
    }

    /**
     * The context given to onAttach must implement NoticeDialogListener, otherwise a ClassCastException
     * is thrown. Only such hosts can show this dialog.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            listener = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState) {
        int title = getArguments().getInt("title");
        int text = getArguments().getInt("text");

        // Use the Builder class for convenient dialog construction
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyleDos);

        builder.setTitle(title)
                .setMessage(text)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // listener is set only in onAttach and never cleared in this class, so OK reports to
                    // the last context it was given.
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the positive button event back to the host activity
                        listener.onOk();
                    }
                });

        // The default true matters, because instances made by newInstance never store this flag.
        if (getArguments().getBoolean("showNegButton", true)) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Just close the dialog
                    NoticeDialog.this.dismiss();
                }
            });
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
