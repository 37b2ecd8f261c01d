/*
 * Wraps a Gallery under the single key gallery, matching the JSON nesting.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;

/** An entry of a cube's "galleries": {"gallery": {...}}. */
public class GalleryItem implements Serializable {
    public Gallery gallery;
}
