/*
 * Turns a tap on a row of a year list into a year. Events over a row go to a gesture detector, and
 * on a tap's up event the row's adapter position is mapped through the list's YearsAdapter and
 * passed to YearSelectListener.
 */
package com.tortedex.beqbe.listeners;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.adapters.YearsAdapter;

public class YearTouchListener implements RecyclerView.OnItemTouchListener {

    private YearTouchListener.YearSelectListener listener;
    /**
     * The last year reported; every tap overwrites it.
     */
    private int selectedYear;
    private GestureDetectorCompat gestureDetector;

    public YearTouchListener(Context context, final YearTouchListener.YearSelectListener listener) {
        this.listener = listener;
        // Only the up event of a single tap makes the detector return true. Drags and scrolls
        // select nothing.
        gestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // With no listener, the detector is never fed and nothing is reported.
        if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
            int position = rv.getChildAdapterPosition(child);
            // The list's adapter must be a YearsAdapter; any other adapter makes this cast throw
            // ClassCastException.
            YearsAdapter adapter = (YearsAdapter) rv.getAdapter();
            // The listener receives the year that getYear returns for the row, not the adapter
            // position itself.
            selectedYear = adapter.getYear(position);
            listener.onYearSelected(selectedYear);
        }
        // Never intercepts, so the list still scrolls normally around taps.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    /**
     * One method, so a lambda can be passed to the constructor.
     */
    public interface YearSelectListener {
        void onYearSelected(int selectedYear);
    }
}
