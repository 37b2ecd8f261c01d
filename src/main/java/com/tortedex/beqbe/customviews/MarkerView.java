/*
 * Forwards touch, focus, key and draw events to one MarkerListener, which does all the moving. The
 * view itself only counts held-key repeats and turns them into a velocity. Touch positions use raw
 * screen x, so the listener must convert them into its own coordinates. With no listener set,
 * arrow keys fall through to the base view, but touches are still consumed.
 */
package com.tortedex.beqbe.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A draggable mark on a waveform. Touches report the finger's screen x; left and right keys move
 * it by a step that grows while the key is held. Taps still reach a click listener.
 */
public class MarkerView extends AppCompatImageView {

    public interface MarkerListener {
        void onMarkerTouchStart(MarkerView marker, float pos);

        void onMarkerTouchMove(MarkerView marker, float pos);

        void onMarkerTouchEnd(MarkerView marker);

        void onMarkerFocus(MarkerView marker);

        void onMarkerLeft(MarkerView marker, int velocity);

        void onMarkerRight(MarkerView marker, int velocity);

        void onMarkerEnter(MarkerView marker);

        void onMarkerKeyUp();

        void onMarkerDraw();
    }

    private MarkerListener listener;
    private int keyRepeats;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Focusable so that key events reach the view and a touch can move focus here.
        setFocusable(true);
    }

    public void setListener(MarkerListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    requestFocus();
                    listener.onMarkerTouchStart(this, event.getRawX());
                    break;
                case MotionEvent.ACTION_MOVE:
                    listener.onMarkerTouchMove(this, event.getRawX());
                    break;
                case MotionEvent.ACTION_UP:
                    listener.onMarkerTouchEnd(this);
                    break;
            }
        }
        // The base handler still runs so clicks and the pressed state work. True is always
        // returned, so the view keeps receiving the rest of the gesture.
        super.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // Only gaining focus is reported.
        if (gainFocus && listener != null) {
            listener.onMarkerFocus(this);
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (listener != null) {
            listener.onMarkerDraw();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        keyRepeats++;
        // Example: the first press gives sqrt(1.5), which truncates to 1; the sixth repeat gives
        // sqrt(4), which is 2; the sixteenth gives sqrt(9), which is 3.
        int velocity = (int) Math.sqrt(1 + keyRepeats / 2.0);
        if (listener != null) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    listener.onMarkerLeft(this, velocity);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    listener.onMarkerRight(this, velocity);
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    listener.onMarkerEnter(this);
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any key release resets the count, so the next press starts slowly again.
        keyRepeats = 0;
        if (listener != null) {
            listener.onMarkerKeyUp();
        }
        return super.onKeyUp(keyCode, event);
    }
}
