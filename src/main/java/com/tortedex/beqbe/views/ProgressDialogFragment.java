/*
 * Shows a modal spinner that the user can't dismiss. The content is an inflated progress layout
 * tinted with the accent colour, and the dialog has no title and a transparent background. It is
 * non-cancelable and also swallows back and search keys. Callers create it through newInstance and
 * must dismiss it themselves, since no user action closes it.
 */
package com.tortedex.beqbe.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.tortedex.beqbe.green.R;

public class ProgressDialogFragment extends DialogFragment {
    public ProgressDialogFragment() {
    }

    public static ProgressDialogFragment newInstance() {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View progressDialogView = inflater.inflate(R.layout.fragment_progress_dialog, container, false);

        ProgressBar progressBar = progressDialogView.findViewById(R.id.progress);
        // SRC_IN draws the accent colour only where the spinner drawable is opaque, so its shape
        // stays and only its colour changes.
        progressBar.getIndeterminateDrawable().setColorFilter(getContext()
                        .getResources().getColor(R.color.colorAccent),
                android.graphics.PorterDuff.Mode.SRC_IN);

        return progressDialogView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before content is set on the window, which DialogFragment does
        // after onCreateDialog returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // These two flags stop back presses and taps outside from cancelling the dialog through
        // its own handling.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                 KeyEvent event) {
                // Returning true consumes back and search presses so they never reach the dialog;
                // all other keys pass through.
                return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH;
            }
        });
        return dialog;
    }
}
