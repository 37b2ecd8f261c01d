package com.flurgle.camerakit;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for CameraKit's CameraView (the fork of com.flurgle:camerakit the app was built with is
 * not served, and there is no camera here). Between start() and stop() it acts as a camera whose
 * sensor sees a made-up scene: a picture is a 4:3 JPEG of that scene, upright as the screen is
 * held (portrait or landscape), a video an MP4 of landscape JPEG frames (five a second) as long as
 * the recording lasted. The scene depends on the lens
 * facing and on the flash, and moves from frame to frame.
 */
public class CameraView extends FrameLayout {

    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;
    public static final int FLASH_OFF = 0;
    public static final int FLASH_ON = 1;
    public static final int FLASH_AUTO = 2;

    private static final int PICTURE_LONG_SIDE = 1280;
    private static final int PICTURE_SHORT_SIDE = 960;
    private static final int VIDEO_WIDTH = 320;
    private static final int VIDEO_HEIGHT = 240;
    private static final int VIDEO_FPS = 5;
    private static final int VIDEO_MAX_FRAMES = 20 * VIDEO_FPS;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CameraListener listener = new CameraListener() {
    };
    private boolean started;
    private int facing = FACING_BACK;
    private int flash = FLASH_OFF;
    private int orientation;
    private long recordingSince = -1;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraListener(CameraListener cameraListener) {
        listener = cameraListener;
    }

    /**
     * Unlike CameraKit, which opens the device camera here, this only marks the view started and
     * posts onCameraOpened. A second start() before stop() does nothing.
     */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        mainHandler.post(() -> listener.onCameraOpened());
    }

    public void stop() {
        if (!started) {
            return;
        }
        if (recordingSince >= 0) {
            stopRecordingVideo();
        }
        started = false;
        mainHandler.post(() -> listener.onCameraClosed());
    }

    public void captureImage() {
        if (!started) {
            return;
        }
        // No sensor is read: shoot() draws the picture, 960 by 1280 unless the configuration is
        // landscape, then 1280 by 960, at JPEG quality 92.
        boolean portrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        final byte[] jpeg = portrait ? shoot(PICTURE_SHORT_SIDE, PICTURE_LONG_SIDE, 0, 92)
                : shoot(PICTURE_LONG_SIDE, PICTURE_SHORT_SIDE, 0, 92);
        mainHandler.post(() -> listener.onPictureTaken(jpeg));
    }

    /** Degrees (0, 90, 180, 270) the next video is to be turned by when played. */
    public void setCameraOrientation(int degrees) {
        orientation = degrees;
    }

    public void startRecordingVideo() {
        if (!started || recordingSince >= 0) {
            return;
        }
        recordingSince = System.nanoTime();
        mainHandler.post(() -> listener.onVideoStarted());
    }

    public void stopRecordingVideo() {
        if (recordingSince < 0) {
            return;
        }
        // Unlike a real recording, all frames are drawn when recording stops, their number taken
        // from the elapsed time. For example, 2500 ms gives 2500 * 5 / 1000 = 12 frames, with at
        // least 1 and at most 100.
        long millis = (System.nanoTime() - recordingSince) / 1000000;
        recordingSince = -1;
        int frames = (int) Math.max(1, Math.min(VIDEO_MAX_FRAMES, millis * VIDEO_FPS / 1000));
        List<byte[]> jpegs = new ArrayList<>();
        for (int i = 0; i < frames; i++) {
            jpegs.add(shoot(VIDEO_WIDTH, VIDEO_HEIGHT, i, 80));
        }
        final File video = new File(getContext().getCacheDir(), "video_" + System.currentTimeMillis() + ".mp4");
        try {
            Mp4Writer.writeJpegVideo(video, jpegs, VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_FPS, orientation);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + video, e);
        }
        mainHandler.post(() -> listener.onVideoTaken(video));
    }

    /** Returns the facing now in use. */
    public int toggleFacing() {
        facing = facing == FACING_BACK ? FACING_FRONT : FACING_BACK;
        return facing;
    }

    /** Off, on, auto, off ...; returns the mode now in use. */
    public int toggleFlash() {
        flash = (flash + 1) % 3;
        return flash;
    }

    /** The scene: a sky-to-ground gradient with a square that moves with frame. */
    private byte[] shoot(int width, int height, int frame, int quality) {
        int light = flash == FLASH_ON ? 60 : 0;
        int[] pixels = new int[width * height];
        int side = Math.min(width, height) / 3;
        int squareX = (width / 8 + frame * width / 40) % (width - side);
        int squareY = height / 3;
        for (int y = 0; y < height; y++) {
            int sky = 255 * y / height;
            for (int x = 0; x < width; x++) {
                boolean square = x >= squareX && x < squareX + side && y >= squareY && y < squareY + side;
                int r, g, b;
                if (square) {
                    r = facing == FACING_BACK ? 220 : 40;
                    g = 60;
                    b = facing == FACING_BACK ? 40 : 220;
                } else {
                    r = 60 + sky / 3;
                    g = 120 + sky / 3;
                    b = 255 - sky / 2;
                }
                pixels[y * width + x] = 0xff000000 | clamp(r + light) << 16 | clamp(g + light) << 8 | clamp(b + light);
            }
        }
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.setPixels(pixels, 0, width, 0, 0, width, height);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
        picture.recycle();
        return jpeg.toByteArray();
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
