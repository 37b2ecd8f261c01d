/*
 * Turns a single tap on a thumbnail row of a RecyclerView into a filter choice. Touch events are
 * passed to a gesture detector while RecyclerView offers them for interception. When the detector
 * reports a completed tap over a row, the filter of that row's ThumbnailItem goes to the
 * FilterSelectListener.
 */
package com.tortedex.beqbe.listeners;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.adapters.ThumbnailAdapter;
import com.tortedex.beqbe.model.ThumbnailItem;
import com.zomato.photofilters.imageprocessors.Filter;

public class ThumbnailTouchListener implements RecyclerView.OnItemTouchListener {

    private GestureDetectorCompat gestureDetector;
    private ThumbnailTouchListener.FilterSelectListener listener;

    public ThumbnailTouchListener(Context context, final ThumbnailTouchListener.FilterSelectListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes gestureDetector.onTouchEvent report the up event that
                // completes a tap, which is the signal onInterceptTouchEvent waits for.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // Because of short-circuit evaluation, the detector only sees events that land on a row
        // while a listener is set.
        if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
            int position = rv.getChildAdapterPosition(child);
            ThumbnailAdapter adapter = (ThumbnailAdapter) rv.getAdapter();
            ThumbnailItem item = adapter.getItem(position);
            listener.onFilterSelected(item.filter);
        }
        // Always returning false leaves the touch to RecyclerView and its rows, so the filter
        // choice happens as a side effect without taking over scrolling.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    public interface FilterSelectListener {
        void onFilterSelected(Filter filter);
    }
}
