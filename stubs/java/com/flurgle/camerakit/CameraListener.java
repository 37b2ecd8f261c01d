package com.flurgle.camerakit;

import java.io.File;

/**
 * Stand-in for CameraKit's CameraListener (the fork of com.flurgle:camerakit the app was built
 * with is not served): what the camera reports. Every callback does nothing unless overridden.
 */
public abstract class CameraListener {

    public void onCameraOpened() {
    }

    public void onCameraClosed() {
    }

    /** A JPEG picture. */
    public void onPictureTaken(byte[] jpeg) {
    }

    public void onVideoStarted() {
    }

    /** An MP4 video file. */
    public void onVideoTaken(File video) {
    }
}
