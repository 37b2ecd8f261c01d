/*
 * Each look is one colour matrix; the library's SampleFilters build these filters from sub-filters
 * such as tone curves, so results differ.
 */
package com.zomato.photofilters;

import com.zomato.photofilters.imageprocessors.Filter;

/**
 * Stand-in for AndroidPhotoFilters' SampleFilters (the library is not served): five colour
 * matrices under the library's getter names, each changing the picture visibly.
 */
public class SampleFilters {

    /** Brighter, with more contrast. */
    public static Filter getStarLitFilter() {
        return new Filter(new float[]{
                1.3f, 0, 0, 0, -20,
                0, 1.3f, 0, 0, -20,
                0, 0, 1.3f, 0, -20,
                0, 0, 0, 1, 0});
    }

    /** Cold blue cast. */
    public static Filter getBlueMessFilter() {
        return new Filter(new float[]{
                0.8f, 0, 0, 0, 0,
                0, 0.9f, 0, 0, 10,
                0, 0, 1.2f, 0, 40,
                0, 0, 0, 1, 0});
    }

    /** Warm, saturated colours. */
    public static Filter getAweStruckVibeFilter() {
        return new Filter(new float[]{
                1.4f, -0.2f, -0.2f, 0, 20,
                -0.2f, 1.4f, -0.2f, 0, 0,
                -0.2f, -0.2f, 1.4f, 0, -20,
                0, 0, 0, 1, 0});
    }

    /** Green cast. */
    public static Filter getLimeStutterFilter() {
        return new Filter(new float[]{
                0.9f, 0, 0, 0, 0,
                0, 1.2f, 0, 0, 30,
                0, 0, 0.8f, 0, 0,
                0, 0, 0, 1, 0});
    }

    /** Dark and nearly grey. */
    public static Filter getNightWhisperFilter() {
        return new Filter(new float[]{
                0.25f, 0.4f, 0.1f, 0, -10,
                0.25f, 0.4f, 0.1f, 0, -10,
                0.3f, 0.45f, 0.15f, 0, 0,
                0, 0, 0, 1, 0});
    }
}
