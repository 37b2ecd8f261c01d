/*
 * Presents a dialog listing the current year and the hundred years before it, newest first, and
 * passes the tapped year to the host activity. onAttach casts the activity to YearSelectListener.
 * onCreate builds the year array and its adapter. onCreateDialog inflates the list layout around
 * the adapter and attaches a touch listener. A tap reports the year, then dismisses the dialog.
 */
package com.tortedex.beqbe.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.adapters.YearsAdapter;
import com.tortedex.beqbe.decorations.LineDividerDecoration;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.listeners.YearTouchListener;

import java.util.Calendar;

public class YearPickerFragment extends DialogFragment {

    YearSelectListener listener;
    private YearsAdapter yearAdapter;

    public YearPickerFragment() {
    }

    /**
     * Counts down from the current year to the year one hundred years before it, inclusive. If the
     * current year is Y, index 0 holds Y and index 100 holds Y - 100.
     */
    private int[] generateYears() {
        Calendar cal = Calendar.getInstance();
        // 101 slots match the inclusive range from the current year back one hundred years.
        int[] years = new int[101];

        int currentYear = cal.get(Calendar.YEAR);
        cal.add(Calendar.YEAR, -100);
        int hundredYearsAgo = cal.get(Calendar.YEAR);

        int i = 0;
        while (currentYear >= hundredYearsAgo) {
            years[i] = currentYear;
            currentYear--;
            i++;
        }

        return years;
    }

    public static YearPickerFragment newInstance() {
        YearPickerFragment fragment = new YearPickerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A context that doesn't implement YearSelectListener makes attaching throw a
            // ClassCastException naming the context.
            this.listener = (YearSelectListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateDialog, so the adapter already exists when the dialog
        // attaches it to the list.
        int[] years = generateYears();
        yearAdapter = new YearsAdapter(years);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The superclass result is thrown away; the AlertDialog built below is the one returned.
        super.onCreateDialog(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyleDos);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog supplies the container once setView
        // is called.
        View v = inflater.inflate(R.layout.custom_year_picker, null);

        RecyclerView recycler = v.findViewById(R.id.yearRecycler);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.setAdapter(yearAdapter);
        recycler.addItemDecoration(new LineDividerDecoration(getContext()));
        // Selection comes from touch events on the recycler, not from click handlers in the
        // adapter.
        recycler.addOnItemTouchListener(new YearTouchListener(getActivity(), new YearTouchListener.YearSelectListener() {
            @Override
            public void onYearSelected(int year) {
                // YearTouchListener already hands over the tapped row's year (getYear), not its
                // position.
                listener.onYearSelected(year);
                // dismiss runs after the callback, so the host receives the year before the dialog
                // closes.
                dismiss();
            }
        }));

        builder.setView(v);

        return builder.create();
    }

    /**
     * Package-private, so only classes in this package can serve as the host listener.
     */
    interface YearSelectListener {
        void onYearSelected(int year);
    }

}
