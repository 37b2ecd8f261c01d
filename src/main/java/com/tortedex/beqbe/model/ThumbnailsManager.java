/*
 * Keeps one static list of preview items shared by all callers: clearThumbs empties it, addThumb
 * appends, and processThumbs turns every stored item into a small filtered square. Only
 * clearThumbs empties the list, so items from an earlier picture stay until it is called.
 */
package com.tortedex.beqbe.model;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the filter previews of one picture and turns them into small filtered thumbnails.
 */
public class ThumbnailsManager {
    private static final int THUMBNAIL_DP = 80;
    /**
     * Static and shared, so every caller in the process works on the same items.
     */
    private static final List<ThumbnailItem> thumbs = new ArrayList<>();

    public static void clearThumbs() {
        thumbs.clear();
    }

    public static void addThumb(ThumbnailItem item) {
        thumbs.add(item);
    }

    /**
     * Scales each added picture to a square thumbnail and applies its filter, in the order they
     * were added. The items themselves get the thumbnail.
     */
    public static List<ThumbnailItem> processThumbs(Context context) {
        // Converts 80 dp to pixels; at density 2.0 this gives 160 px.
        int size = Math.round(THUMBNAIL_DP * context.getResources().getDisplayMetrics().density);
        List<ThumbnailItem> processed = new ArrayList<>();
        for (ThumbnailItem item : thumbs) {
            // Scaling to a square ignores the aspect ratio, and false turns off bilinear
            // filtering; running processThumbs twice rescales the already processed images.
            Bitmap thumbnail = Bitmap.createScaledBitmap(item.image, size, size, false);
            item.image = item.filter == null ? thumbnail : item.filter.processFilter(thumbnail);
            processed.add(item);
        }
        return processed;
    }
}
