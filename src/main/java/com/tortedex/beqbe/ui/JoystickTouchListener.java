package com.tortedex.beqbe.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.tortedex.beqbe.listeners.ItemMoveListener;

public class JoystickTouchListener implements View.OnTouchListener {

    private float downX;
    private float downY;
    private int offsetX;
    private int offsetY;
    private ItemMoveListener moveListener;
    private RelativeLayout container;
    // True while the touch has not left the tap threshold
    private boolean isTap;

    public JoystickTouchListener(ItemMoveListener moveListener, RelativeLayout container) {
        this.moveListener = moveListener;
        this.container = container;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        FrameLayout.LayoutParams layoutParams;

        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        // Masking drops the pointer index, so multi-touch variants match the plain action codes.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                layoutParams = null;
                // The container's params must be FrameLayout.LayoutParams or this cast throws.
                if (container != null) layoutParams = (FrameLayout.LayoutParams)
                        container.getLayoutParams();
                if (layoutParams != null) {
                    // The offset is the grab point inside the container: raw x 500 with leftMargin
                    // 420 gives 80, so moving to 600 gives left 520.
                    offsetX = x - layoutParams.leftMargin;
                    offsetY = y - layoutParams.topMargin;
                }
                isTap = true;
                break;
            case MotionEvent.ACTION_UP:
                if (isTap && moveListener != null) moveListener.onTapped();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (isTap && moveListener != null) moveListener.onTapped();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving more than 10 px from the down point ends the tap, so ACTION_UP then skips
                // onTapped.
                if (isTap
                        && (Math.abs(downX - event.getX()) > 10 || Math.abs(downY - event.getY()) > 10))
                    isTap = false;
                int top = y - offsetY;
                int left = x - offsetX;
                if (moveListener != null) moveListener.onItemMoved(top, left);
                break;
        }
        // Consuming every event keeps the rest of the gesture coming here.
        return true;
    }
}
