/*
 * Plain holder for a link preview: the address, its description and an image address.
 */
package com.tortedex.beqbe.model;

/** The JSON a "link_preview" ingredient keeps in its text. */
public class LinkPreview {
    public String url;
    public String description;
    public String imageUrl;
}
