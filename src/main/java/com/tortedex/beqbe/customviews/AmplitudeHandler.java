/*
 * Converts each amplitude passed to setAmplitude into a level from 0 to 1 and a decibel-style
 * value. The same pair is written into every layer's slot of the arrays that DbmHandler supplies.
 */
package com.tortedex.beqbe.customviews;

import com.cleveroad.audiovisualization.DbmHandler;

/**
 * Feeds the audio visualizer from the microphone: each recorded chunk's peak amplitude (0 to
 * 32767, 16-bit samples) moves every wave layer.
 */
public class AmplitudeHandler extends DbmHandler<Float> {

    private static final float MAX_AMPLITUDE = 32767f;

    public void setAmplitude(float amplitude) {
        onDataReceived(amplitude);
    }

    @Override
    protected void onDataReceivedImpl(Float amplitude, int layersCount, float[] dBmArray, float[] ampsArray) {
        // Example: amplitude 3277 gives a level of about 0.1, which maps to 1 + (-20)/60, about
        // 0.67.
        float level = Math.min(1f, Math.max(0f, amplitude / MAX_AMPLITUDE));
        // Loudness on a 60 dB scale, so quiet speech still shows.
        float dBm = level <= 0f ? 0f : Math.max(0f, 1f + (float) (20 * Math.log10(level)) / 60f);
        for (int i = 0; i < layersCount; i++) {
            dBmArray[i] = dBm;
            ampsArray[i] = level;
        }
    }
}
