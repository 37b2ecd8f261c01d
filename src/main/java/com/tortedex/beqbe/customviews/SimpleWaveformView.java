/*
 * Takes frame gains from a CheapSoundFile and remembers the largest. On each draw it maps every
 * pixel column to a range of frames and draws a vertical line centred on the middle, whose
 * half-length is the column's peak scaled against that maximum.
 */
package com.tortedex.beqbe.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.CheapSoundFile;

/**
 * A whole sound's waveform squeezed into the view's width: each column shows the loudest frame
 * it covers, relative to the loudest frame of the sound.
 */
public class SimpleWaveformView extends View {

    private final Paint paint = new Paint();
    private int[] gains;
    private int maxGain;

    public SimpleWaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    public void setAudioFile(CheapSoundFile audioFile) {
        gains = audioFile.getFrameGains();
        // Starts at 1 so an all-silent sound never causes a division by zero.
        maxGain = 1;
        for (int gain : gains) {
            maxGain = Math.max(maxGain, gain);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        if (gains == null || gains.length == 0 || width == 0) {
            return;
        }
        float middle = getHeight() / 2f;
        for (int x = 0; x < width; x++) {
            // Example: with 1000 frames over 400 columns, column 2 covers frames 5 and 6 (2000/400
            // = 5 up to 3000/400 = 7, exclusive). With fewer frames than columns, each column
            // still takes at least one frame. The long product avoids int overflow.
            int from = (int) ((long) x * gains.length / width);
            int to = Math.max(from + 1, (int) ((long) (x + 1) * gains.length / width));
            int loudest = 0;
            for (int frame = from; frame < to && frame < gains.length; frame++) {
                loudest = Math.max(loudest, gains[frame]);
            }
            float half = middle * loudest / maxGain;
            canvas.drawLine(x, middle - half, x, middle + half + 1, paint);
        }
    }
}
