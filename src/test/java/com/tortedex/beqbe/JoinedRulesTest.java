/*
 * Two Robolectric tests. One lays out a year list and drives a tap on it through real
 * MotionEvents; the other checks ReferenceCounter's lower bound.
 */
package com.tortedex.beqbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.tortedex.beqbe.adapters.YearsAdapter;
import com.tortedex.beqbe.listeners.YearTouchListener;
import com.tortedex.beqbe.utils.ReferenceCounter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JoinedRulesTest {

    /** A tap on a row of the year picker reports that row's year, not its position. */
    @Test
    public void tapOnYearRowReportsTheYear() {
        RecyclerView rv = new RecyclerView(RuntimeEnvironment.getApplication());
        rv.setLayoutManager(new LinearLayoutManager(rv.getContext()));
        // The years are not in order, so row 1 holds 1999, and a listener that reported position 1
        // would fail the check.
        rv.setAdapter(new YearsAdapter(new int[]{2001, 1999, 1987}));
        List<Integer> picked = new ArrayList<>();
        rv.addOnItemTouchListener(new YearTouchListener(rv.getContext(), picked::add));
        FrameLayout root = new FrameLayout(rv.getContext());
        // Measuring and laying out the parent at a fixed 400 by 800 makes the RecyclerView create
        // its rows, which getChildAt below needs.
        root.addView(rv, new FrameLayout.LayoutParams(400, 800));
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 400, 800);

        View second = rv.getChildAt(1);
        // The touch point is the vertical middle of the second row, in the list's own coordinates.
        float y = (second.getTop() + second.getBottom()) / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // A down alone must not pick yet; the pick comes with the up 50 ms later.
        assertTrue(picked.isEmpty());
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
        assertEquals(List.of(1999), picked);
    }

    /** The counter's release below zero is refused. */
    @Test
    public void releaseBelowZeroIsRefused() {
        ReferenceCounter counter = new ReferenceCounter("uploads");
        // One acquire and one release bring the count back to zero, so the next release would take
        // it to minus one.
        counter.acquire();
        counter.release();
        try {
            counter.release();
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
