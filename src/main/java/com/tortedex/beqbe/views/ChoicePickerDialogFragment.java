/*
 * Shows a list dialog built from a string-array resource and reports the tapped item to the
 * hosting activity. newInstance stores the array and title resource ids in the arguments. onAttach
 * casts the context to PickerListener. onCreateDialog then builds an AlertDialog whose item clicks
 * are routed to a callback chosen by array id. The host activity must implement PickerListener, or
 * attaching fails.
 */
package com.tortedex.beqbe.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.tortedex.beqbe.green.R;

public class ChoicePickerDialogFragment extends DialogFragment {

    PickerListener listener;

    /**
     * Resource ids are kept in the arguments bundle so they survive the fragment being recreated
     * by the framework.
     */
    public static ChoicePickerDialogFragment newInstance(int arrayId, int titleId) {
        ChoicePickerDialogFragment fragment = new ChoicePickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt("int_array", arrayId);
        args.putInt("dialog_title", titleId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A context that doesn't implement PickerListener makes attaching throw a
            // ClassCastException whose message names the context.
            this.listener = (PickerListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement SexPickerListener");
        }

    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // 0 is the fallback when the argument is missing.
        final int arrayId = getArguments().getInt("int_array", 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyleDos);
        builder.setTitle(getArguments().getInt("dialog_title", 0));

        builder.setItems(arrayId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.d("", "" + which);
                // The array is reloaded from the same resource the items were built from, so which
                // indexes the label shown at that row; e.g. a tap on the second row gives which 1
                // and array[1].
                String[] array = getResources().getStringArray(arrayId);
                // Only the two known arrays dispatch a callback; any other array id sends nothing
                // to the listener.
                switch (arrayId) {
                    case R.array.sexos:
                        listener.onSexSelected(array[which], which);
                        break;
                    case R.array.tipos:
                        listener.onTypeSelected(array[which], which);
                        break;
                }
            }
        });

        return builder.create();
    }

    /**
     * Package-private, so only classes in this package can implement it.
     */
    interface PickerListener {
        void onSexSelected(String sex, int index);

        void onTypeSelected(String type, int index);
    }

}
