/*
 * Shows a share dialog with several share buttons plus a close button, and sends the id of
 * whichever is tapped to the host context, which must implement ShareListener. The height given to
 * newInstance is kept in the arguments bundle and applied to the dialog window in onResume, once
 * the dialog exists. onAttach takes the listener from the context before onCreateDialog wires the
 * clicks, and onDetach clears it again.
 */
package com.tortedex.beqbe.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.tortedex.beqbe.green.R;

public class ShareDialogFragment extends DialogFragment implements View.OnClickListener{
    private ShareListener listener;

    /**
     * Create the fragment through this factory, because onResume reads the "height" argument back
     * and unboxes it, so the arguments and that key must both be present.
     */
    public static ShareDialogFragment newInstance(int height) {
        ShareDialogFragment shareDialogFragment = new ShareDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("height", height);
        shareDialogFragment.setArguments(bundle);
        return shareDialogFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host context does not implement ShareListener, the cast fails when the
            // fragment attaches and is rethrown with the context's description, rather than
            // failing later on the first click.
            this.listener = (ShareListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }

    // Drops the listener taken from the context on attach
    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    // Pins the dialog to the top with the requested height and no dimmed background
    @Override
    public void onResume() {
        super.onResume();
        Window window = this.getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.TOP;
        // The value becomes the window height in pixels, so newInstance(600) gives a 600-pixel
        // tall window at the top of the screen.
        params.height = (Integer)this.getArguments().get("height");
        // Only the dim flag is cleared; all other flags are kept.
        params.flags = params.flags & ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(params);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_share_dialog, null);
        // The close button goes through onClick like the share buttons, so the dialog does not
        // dismiss itself and the listener must act on the closeDialog id.
        view.findViewById(R.id.closeDialog).setOnClickListener(this);
        view.findViewById(R.id.share_twitter).setOnClickListener(this);
        view.findViewById(R.id.share_face).setOnClickListener(this);
        view.findViewById(R.id.share_linkedin).setOnClickListener(this);
        view.findViewById(R.id.share_whatsapp).setOnClickListener(this);
        view.findViewById(R.id.share_beqbe).setOnClickListener(this);
        // INVISIBLE hides the email button but keeps the space it takes in the layout, and its
        // click listener is still set on the next line.
        view.findViewById(R.id.share_email).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.share_email).setOnClickListener(this);
        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // Receivers tell the buttons apart by view id. The listener is null after onDetach runs, so a
        // click after that throws.
        this.listener.onShareSelected(v.getId());
    }

    public interface ShareListener {
        /**
         * Receives the view id of the tapped button, closeDialog included.
         */
        void onShareSelected(int id);
    }
}
