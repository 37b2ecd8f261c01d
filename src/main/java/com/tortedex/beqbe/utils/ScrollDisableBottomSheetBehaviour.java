/*
 * BottomSheetBehavior subclass that stops the user from dragging or flinging the sheet. It
 * overrides the touch interception and touch handling hooks, and the nested-scroll start,
 * pre-scroll, stop and fling hooks. Each one returns false or does nothing, without calling super.
 */
package com.tortedex.beqbe.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class ScrollDisableBottomSheetBehaviour<V extends View> extends BottomSheetBehavior<V> {

    public ScrollDisableBottomSheetBehaviour() {
        super();
    }

    /**
     * This constructor lets the behavior be named in layout XML through app:layout_behavior.
     */
    public ScrollDisableBottomSheetBehaviour(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild) {
        // prevent scrolling in BottomSheetBehavior again
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, float velocityX, float velocityY, boolean consumed) {
        // prevent scrolling in BottomSheetBehavior again
        return false;
    }


    /**
     * Returning false without calling super means drags on the sheet are neither intercepted nor
     * handled by the behavior.
     */
    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        // prevent scrolling in BottomSheetBehavior again
        return false;
    }


    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        // prevent scrolling in BottomSheetBehavior again
        return false;
    }


    /**
     * Returning false declines nested scrolls started by scrolling children inside the sheet.
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        // prevent scrolling in BottomSheetBehavior again
        return false;
    }
    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed) {
        // prevent scrolling in BottomSheetBehavior again
    }

}
