/*
 * ViewDragHelper drives the slide. It captures only the front child, clamps its left edge between
 * the negative hidden width and 0, and hands the release to settle. settle also serves open and
 * close and notifies the listener only when the state actually changes. onLayout re-applies
 * positions after each pass, and computeScroll advances an animated slide.
 */
package com.tortedex.beqbe.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.customview.widget.ViewDragHelper;

/**
 * Row whose front view (the last child) slides left to uncover the view behind it (the first
 * child), e.g. a delete button. A drag past half of the hidden view's width, or a fling, leaves it
 * open; anything less closes it again.
 */
public class SwipeRevealLayout extends FrameLayout {

    public interface SwipeListener {
        void onOpened(SwipeRevealLayout layout);

        void onClosed(SwipeRevealLayout layout);
    }

    private final ViewDragHelper dragHelper;
    private SwipeListener swipeListener;
    private boolean opened;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1.0f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Drags start only on the front view, never on the uncovered one.
                return child == getMainView();
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                // A nonzero range lets the helper intercept horizontal drags over clickable
                // children. With no hidden view the range is 0.
                return getRevealWidth();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // Example: with a 120 px hidden view, a drag to left -150 is held at -120, and a
                // drag right to 30 is held at 0.
                return Math.max(-getRevealWidth(), Math.min(0, left));
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                // Any leftward fling opens and any rightward one closes. Only a release at rest
                // uses the halfway rule; for example, 70 of 120 px uncovered opens.
                boolean open = xvel < 0 || (xvel == 0 && -releasedChild.getLeft() > getRevealWidth() / 2);
                settle(open, true);
            }
        });
    }

    public void setSwipeListener(SwipeListener listener) {
        swipeListener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    public void open(boolean animate) {
        settle(true, animate);
    }

    public void close(boolean animate) {
        settle(false, animate);
    }

    private View getMainView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private int getRevealWidth() {
        return getChildCount() > 1 ? getChildAt(0).getWidth() : 0;
    }

    private void settle(boolean open, boolean animate) {
        View main = getMainView();
        // Computed before the flag changes, so repeated calls to open or close notify nobody.
        boolean changed = opened != open;
        opened = open;
        if (main != null) {
            int left = open ? -getRevealWidth() : 0;
            // smoothSlideViewTo returns false when the view is already in place, which then leads
            // to an offset of zero.
            if (animate && dragHelper.smoothSlideViewTo(main, left, main.getTop())) {
                postInvalidateOnAnimation();
            } else {
                main.offsetLeftAndRight(left - main.getLeft());
            }
        }
        if (changed && swipeListener != null) {
            if (open) {
                swipeListener.onOpened(this);
            } else {
                swipeListener.onClosed(this);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The hidden view waits at the right edge, where the front view uncovers it.
        if (getChildCount() > 1) {
            View hidden = getChildAt(0);
            // Example: in a 400 px wide row with a 120 px hidden view laid out at 0 to 120, the
            // hidden view moves by 280 to sit at 280 to 400.
            hidden.offsetLeftAndRight(right - left - hidden.getRight());
        }
        // Layout puts every child back at its origin; keep an open row open.
        View main = getMainView();
        if (opened && main != null) {
            main.offsetLeftAndRight(-getRevealWidth());
        }
    }

    @Override
    public void computeScroll() {
        // Each frame advances the slide started in settle, and this stops once the helper reports
        // that the view has arrived.
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        return true;
    }
}
