/*
 * Pairs one picture with the filter for its preview; ThumbnailsManager later replaces image with
 * the processed thumbnail.
 */
package com.tortedex.beqbe.model;

import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.Filter;

/** A filter preview: the picture, and the filter to show on it (null for the plain picture). */
public class ThumbnailItem {
    public Bitmap image;
    public Filter filter;
}
