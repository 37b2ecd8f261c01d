/*
 * A sound file is set first, which drops any heights; recomputeHeights and setZoomLevel, in either
 * order, then make the view initialized. Callers push the selection, the scroll offset and the
 * playback position in pixels, and drawing maps each pixel column to a frame. Touches and flings
 * go to the WaveformListener, and the conversion methods translate between pixels, seconds and
 * frames with the same zoom level.
 */
package com.tortedex.beqbe.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.SoundFile;

/**
 * Draws a sound file's waveform, one column per pixel, with the selection between the start and
 * end positions in the accent colour and the playback position as a line. Positions are pixels
 * from the start of the sound; the zoom level says how many frames one pixel holds, and the offset
 * how many pixels are scrolled off to the left.
 */
public class WaveformView extends View {

    /**
     * x is the touch's x coordinate in the view, and onWaveformFling gets the horizontal velocity
     * that GestureDetector measured. onWaveformDraw runs after every onDraw, even when nothing was
     * drawn.
     */
    public interface WaveformListener {
        void onWaveformTouchStart(float x);

        void onWaveformTouchMove(float x);

        void onWaveformTouchEnd();

        void onWaveformFling(float x);

        void onWaveformDraw();
    }

    private final Paint selectedPaint = new Paint();
    private final Paint unselectedPaint = new Paint();
    private final Paint playbackPaint = new Paint();
    private final GestureDetector gestureDetector;
    private WaveformListener listener;
    private SoundFile soundFile;
    /** Each frame's height as a share of half the view's height, from 0 to 1. */
    private double[] heights;
    /**
     * This is zero until setZoomLevel is called; while it is not positive, nothing is drawn and
     * the pixel conversions return 0.
     */
    private double framesPerPixel;
    private int selectionStart;
    private int selectionEnd;
    private int offset;
    private int playbackPosition = -1;
    /**
     * True only when heights exist and framesPerPixel is positive; recomputeHeights and
     * setZoomLevel each check this again.
     */
    private boolean initialized;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectedPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        unselectedPaint.setColor(Color.GRAY);
        playbackPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (listener != null) {
                    listener.onWaveformFling(velocityX);
                }
                return true;
            }
        });
    }

    public void setListener(WaveformListener listener) {
        this.listener = listener;
    }

    public void setSoundFile(SoundFile soundFile) {
        this.soundFile = soundFile;
        // The old heights belong to the previous file, so initialized stays false until
        // recomputeHeights runs again.
        heights = null;
        initialized = false;
    }

    public boolean hasSoundFile() {
        return soundFile != null;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Smooths each frame's gain with its neighbours and scales the gains so that the loudest 1 %
     * reach the full height and the quietest 5 % stay flat.
     */
    public void recomputeHeights(float density) {
        if (soundFile == null) {
            return;
        }
        int[] gains = soundFile.getFrameGains();
        int count = gains.length;
        double[] smoothed = new double[count];
        double max = 1.0;
        for (int i = 0; i < count; i++) {
            // Three-frame moving average, with two frames at the ends: gains {0, 30, 60} smooth to
            // {15, 30, 45}.
            int from = Math.max(0, i - 1);
            int to = Math.min(count - 1, i + 1);
            double sum = 0;
            for (int j = from; j <= to; j++) {
                sum += gains[j];
            }
            smoothed[i] = sum / (to - from + 1);
            max = Math.max(max, smoothed[i]);
        }
        int[] histogram = new int[256];
        for (int i = 0; i < count; i++) {
            // Scales each frame to 0..255 against the loudest smoothed frame, which lands in bin
            // 255.
            histogram[(int) (smoothed[i] * 255 / max)]++;
        }
        // count / 20 and count / 100 are the 5 % and 1 % frame counts. Below 20 frames the first
        // is 0, so the lowest non-empty bin is taken.
        double low = level(histogram, count / 20, true);
        double high = level(histogram, count / 100, false);
        heights = new double[count];
        for (int i = 0; i < count; i++) {
            // Maps low to 0 and high to 1: with low 10 and high 200, a frame at 105 gives 0.5,
            // which is squared to 0.25. The floor of 1 avoids dividing by zero when the two levels
            // meet.
            double value = (smoothed[i] * 255 / max - low) / Math.max(1.0, high - low);
            value = Math.max(0.0, Math.min(1.0, value));
            heights[i] = value * value;
        }
        initialized = framesPerPixel > 0;
    }

    /**
     * The histogram level below which (from the bottom) or above which (from the top) more than
     * the given number of frames lie.
     */
    private static double level(int[] histogram, int frames, boolean fromBottom) {
        // Example from the bottom with frames 2: one frame in bin 0 and two in bin 3 give sums of
        // 1 and then 3, so 3 is returned. The fallback is reached only when the histogram holds no
        // more than frames entries, which for the callers here means no frames at all.
        int sum = 0;
        for (int step = 0; step < 256; step++) {
            int index = fromBottom ? step : 255 - step;
            sum += histogram[index];
            if (sum > frames) {
                return index;
            }
        }
        return fromBottom ? 0 : 255;
    }

    public void setZoomLevel(double framesPerPixel) {
        this.framesPerPixel = framesPerPixel;
        initialized = heights != null && framesPerPixel > 0;
    }

    /**
     * All three values are pixels; the selection is the half-open range from start up to, but not
     * including, end.
     */
    public void setParameters(int start, int end, int offset) {
        selectionStart = start;
        selectionEnd = end;
        this.offset = offset;
    }

    /**
     * A negative position hides the playback line.
     */
    public void setPlayback(int position) {
        playbackPosition = position;
    }

    private double framesPerSecond() {
        return (double) soundFile.getSampleRate() / soundFile.getSamplesPerFrame();
    }

    public double pixelsToSeconds(int pixels) {
        if (soundFile == null || framesPerPixel <= 0) {
            return 0;
        }
        // Example: 100 pixels at 2 frames per pixel are 200 frames, about 4.64 s at 44100 / 1024 ≈
        // 43.07 frames per second.
        return pixels * framesPerPixel / framesPerSecond();
    }

    public int pixelsToMillisecs(int pixels) {
        return (int) (pixelsToSeconds(pixels) * 1000.0 + 0.5);
    }

    public int secondsToPixels(double seconds) {
        if (soundFile == null || framesPerPixel <= 0) {
            return 0;
        }
        // The inverse of pixelsToSeconds: 4.64 s at 43.07 frames per second and 2 frames per pixel
        // is 99.9, and adding 0.5 rounds it to 100.
        return (int) (seconds * framesPerSecond() / framesPerPixel + 0.5);
    }

    public int millisecsToPixels(int millisecs) {
        return secondsToPixels(millisecs / 1000.0);
    }

    public int secondsToFrames(double seconds) {
        if (soundFile == null) {
            return 0;
        }
        return (int) (seconds * framesPerSecond() + 0.5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (heights != null && framesPerPixel > 0) {
            float middle = getMeasuredHeight() / 2f;
            for (int x = 0; x < getMeasuredWidth(); x++) {
                int position = offset + x;
                // Truncated to the frame under the column; the break leaves columns past the last
                // frame blank.
                int frame = (int) (position * framesPerPixel);
                if (frame >= heights.length) {
                    break;
                }
                Paint paint = position >= selectionStart && position < selectionEnd ? selectedPaint : unselectedPaint;
                // middle - 1 keeps a full-height line within the view's height, and the extra
                // pixel below middle gives a silent frame a visible 1-pixel line.
                float half = (float) (heights[frame] * (middle - 1));
                canvas.drawLine(x, middle - half, x, middle + 1 + half, paint);
                if (position == playbackPosition) {
                    canvas.drawLine(x, 0, x, getMeasuredHeight(), playbackPaint);
                }
            }
        }
        if (listener != null) {
            listener.onWaveformDraw();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // onFling returns true, so the detector claims a fling's up event. That gesture ends with
        // onWaveformFling and no onWaveformTouchEnd. With no listener, every event is still
        // consumed.
        if (gestureDetector.onTouchEvent(event) || listener == null) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                listener.onWaveformTouchStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onWaveformTouchMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                listener.onWaveformTouchEnd();
                break;
        }
        return true;
    }
}
