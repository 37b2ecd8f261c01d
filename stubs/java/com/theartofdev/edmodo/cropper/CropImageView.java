/*
 * Nothing is drawn over the picture: there is no crop overlay or handles as in the library, so the
 * window moves only through setCropRect.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for Android-Image-Cropper's CropImageView (com.theartofdev.edmodo:android-image-cropper
 * is not served): shows a picture, turns it in quarter turns and cuts out the crop window. The
 * crop window is in the coordinates of the turned picture; it starts as the whole picture, is
 * set with setCropRect (as dragging its handles would), and turns along with the picture. Loading
 * and cropping run on a worker thread and report on the main thread.
 */
public class CropImageView extends ImageView {

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        private final Bitmap bitmap;
        private final Uri uri;
        private final Rect cropRect;
        private final int rotation;
        private final Exception error;

        CropResult(Bitmap bitmap, Uri uri, Rect cropRect, int rotation, Exception error) {
            this.bitmap = bitmap;
            this.uri = uri;
            this.cropRect = cropRect;
            this.rotation = rotation;
            this.error = error;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public Uri getOriginalUri() {
            return uri;
        }

        public Rect getCropRect() {
            return cropRect;
        }

        public int getRotation() {
            return rotation;
        }

        public boolean isSuccessful() {
            return error == null;
        }

        public Exception getError() {
            return error;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnSetImageUriCompleteListener setImageListener;
    private OnCropImageCompleteListener cropListener;
    private Bitmap original;
    private Uri uri;
    private int degrees;
    private Rect cropRect = new Rect();

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        setImageListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        cropListener = listener;
    }

    /**
     * Decodes the picture at full size and ignores its EXIF orientation, so getRotatedDegrees
     * starts at 0; the library samples large pictures down and applies their EXIF rotation.
     */
    public void setImageUriAsync(final Uri imageUri) {
        new Thread(() -> {
            Bitmap loaded = null;
            Exception error = null;
            try (InputStream in = getContext().getContentResolver().openInputStream(imageUri)) {
                loaded = BitmapFactory.decodeStream(in);
                if (loaded == null) {
                    error = new IOException("not a picture: " + imageUri);
                }
            } catch (IOException | RuntimeException e) {
                error = e;
            }
            final Bitmap bitmap = loaded;
            final Exception failure = error;
            mainHandler.post(() -> {
                if (bitmap != null) {
                    original = bitmap;
                    uri = imageUri;
                    degrees = 0;
                    cropRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    setImageBitmap(bitmap);
                }
                if (setImageListener != null) {
                    setImageListener.onSetImageUriComplete(this, imageUri, failure);
                }
            });
        }, "crop-load").start();
    }

    /**
     * A copy in the turned picture's coordinates; the library's getCropRect gives the window on
     * the source bitmap in its original orientation.
     */
    public Rect getCropRect() {
        return new Rect(cropRect);
    }

    /** Clipped to the picture as it is now turned. */
    public void setCropRect(Rect rect) {
        Rect bounds = rotatedBounds();
        Rect clipped = new Rect(rect);
        if (clipped.intersect(bounds)) {
            cropRect = clipped;
        }
    }

    public int getRotatedDegrees() {
        return degrees;
    }

    /** Turns the picture clockwise by a multiple of 90 degrees (negative: counterclockwise). */
    public void rotateImage(int turn) {
        if (original == null) {
            return;
        }
        int quarters = ((turn / 90) % 4 + 4) % 4;
        for (int i = 0; i < quarters; i++) {
            // the crop window follows the picture: (x, y) goes to (height - y, x)
            int height = rotatedBounds().height();
            cropRect = new Rect(height - cropRect.bottom, cropRect.left, height - cropRect.top, cropRect.right);
            degrees = (degrees + 90) % 360;
        }
        setImageBitmap(turned(original, degrees));
    }

    /**
     * No output size or sampling can be asked for; the library also has overloads taking a
     * required width and height.
     */
    public void getCroppedImageAsync() {
        final Bitmap source = original;
        final int turn = degrees;
        final Rect window = new Rect(cropRect);
        new Thread(() -> {
            Bitmap cropped = null;
            Exception error = null;
            if (source == null) {
                error = new IllegalStateException("no picture to crop");
            } else {
                Bitmap whole = turned(source, turn);
                int[] pixels = new int[window.width() * window.height()];
                whole.getPixels(pixels, 0, window.width(), window.left, window.top, window.width(), window.height());
                cropped = Bitmap.createBitmap(pixels, window.width(), window.height(), Bitmap.Config.ARGB_8888);
            }
            final CropResult result = new CropResult(cropped, uri, window, turn, error);
            mainHandler.post(() -> {
                if (cropListener != null) {
                    cropListener.onCropImageComplete(this, result);
                }
            });
        }, "crop").start();
    }

    private Rect rotatedBounds() {
        if (original == null) {
            return new Rect();
        }
        boolean sideways = degrees % 180 != 0;
        return new Rect(0, 0, sideways ? original.getHeight() : original.getWidth(),
                sideways ? original.getWidth() : original.getHeight());
    }

    /** The picture turned clockwise by 0, 90, 180 or 270 degrees. */
    private static Bitmap turned(Bitmap source, int degrees) {
        if (degrees == 0) {
            return source;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        int[] in = new int[w * h];
        source.getPixels(in, 0, w, 0, 0, w, h);
        boolean sideways = degrees % 180 != 0;
        int outW = sideways ? h : w;
        int outH = sideways ? w : h;
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int nx, ny;
                if (degrees == 90) {
                    nx = h - 1 - y;
                    ny = x;
                } else if (degrees == 180) {
                    nx = w - 1 - x;
                    ny = h - 1 - y;
                } else {
                    nx = y;
                    ny = w - 1 - x;
                }
                out[ny * outW + nx] = in[y * w + x];
            }
        }
        return Bitmap.createBitmap(out, outW, outH, Bitmap.Config.ARGB_8888);
    }
}
