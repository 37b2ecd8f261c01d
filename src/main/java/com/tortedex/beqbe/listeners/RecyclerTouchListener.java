/*
 * Events over a row feed a detector that answers true only on a single tap's up event, and that
 * row's position is then passed to the callback. With a null callback, the detector is never fed.
 * Returning false leaves every event to the RecyclerView.
 */
package com.tortedex.beqbe.listeners;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports a single tap on a row of the list to the callback, with the row's adapter position.
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    private final ItemClickCallback callback;
    private final GestureDetectorCompat gestureDetector;

    public RecyclerTouchListener(Context context, RecyclerView recyclerView, ItemClickCallback callback) {
        this.callback = callback;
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
        if (child != null && callback != null && gestureDetector.onTouchEvent(e)) {
            // The position is passed on exactly as getChildAdapterPosition returns it, so the
            // callback may receive RecyclerView.NO_POSITION.
            callback.onItemClick(rv.getChildAdapterPosition(child));
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
