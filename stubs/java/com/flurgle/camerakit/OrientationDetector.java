package com.flurgle.camerakit;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Stand-in for the CameraKit fork's device orientation detector (not served): follows the
 * accelerometer through android.view.OrientationEventListener and reports each change of the
 * device's position: 1 upright, 2 upside down, 3 turned left (top edge to the left), 4 turned
 * right. Nothing is reported while the device lies flat or has no accelerometer.
 */
public abstract class OrientationDetector {

    private final OrientationEventListener listener;
    private int last = -1;

    public OrientationDetector(Context context) {
        listener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int degrees) {
                if (degrees == ORIENTATION_UNKNOWN) {
                    return;
                }
                int position;
                if (degrees >= 315 || degrees < 45) {
                    position = 1;
                } else if (degrees < 135) {
                    position = 4;
                } else if (degrees < 225) {
                    position = 2;
                } else {
                    position = 3;
                }
                if (position != last) {
                    last = position;
                    OrientationDetector.this.onOrientationChanged(position);
                }
            }
        };
    }

    public abstract void onOrientationChanged(int orientation);

    public void enable() {
        listener.enable();
    }

    public void disable() {
        listener.disable();
        last = -1;
    }
}
