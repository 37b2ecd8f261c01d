package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Stand-in for AndroidPhotoFilters' Filter (the library is not served): a 4x5 colour matrix, as
 * android.graphics.ColorMatrix lays it out, applied to every pixel in plain Java.
 */
public class Filter {
    private final float[] matrix;

    /**
     * The library's Filter has no matrix constructor; it applies added sub-filters in native code,
     * which needs its native library loaded first.
     */
    public Filter(float[] matrix) {
        this.matrix = matrix.clone();
    }

    /** Returns a filtered ARGB_8888 copy; the input is left as it is. */
    public Bitmap processFilter(Bitmap inputImage) {
        Bitmap output = inputImage.copy(Bitmap.Config.ARGB_8888, true);
        int width = output.getWidth();
        int height = output.getHeight();
        int[] pixels = new int[width * height];
        output.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            float[] in = {Color.red(p), Color.green(p), Color.blue(p), Color.alpha(p)};
            int[] out = new int[4];
            for (int row = 0; row < 4; row++) {
                float v = matrix[row * 5 + 4];
                for (int col = 0; col < 4; col++) {
                    v += matrix[row * 5 + col] * in[col];
                }
                out[row] = Math.max(0, Math.min(255, Math.round(v)));
            }
            pixels[i] = Color.argb(out[3], out[0], out[1], out[2]);
        }
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }
}
