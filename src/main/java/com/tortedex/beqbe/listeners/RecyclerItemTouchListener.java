/*
 * Each event over a row goes to a gesture detector whose only true answer is the up event of a
 * single tap; only then is the row's adapter position looked up and reported.
 * onInterceptTouchEvent always returns false, so the other two callbacks never receive events and
 * stay empty.
 */
package com.tortedex.beqbe.listeners;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports a tap on a RecyclerView row as the adapter position of the row under the finger.
 * Scrolls and flings are left to the RecyclerView.
 */
public class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    private final ItemClickListener listener;
    private final GestureDetector tapDetector;

    public RecyclerItemTouchListener(Context context, ItemClickListener listener) {
        this.listener = listener;
        this.tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        View row = recyclerView.findChildViewUnder(event.getX(), event.getY());
        if (row != null && tapDetector.onTouchEvent(event)) {
            int position = recyclerView.getChildAdapterPosition(row);
            // getChildAdapterPosition returns NO_POSITION for a row whose adapter position is not
            // known, such as one being removed, and such taps are dropped.
            if (position != RecyclerView.NO_POSITION) {
                listener.onItemClick(position);
            }
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
