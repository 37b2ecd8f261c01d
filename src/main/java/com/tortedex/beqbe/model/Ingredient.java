/*
 * Models one cube ingredient as the server sends it, plus fields the editor sets while a cube is
 * edited: local file paths, change flags, adapter and old positions. getOriginalUrl turns a stored
 * media text into a file address through ApiFactory2, hashCode gives a key that works before the
 * server assigns an id, and compareTo orders ingredients by position.
 */
package com.tortedex.beqbe.model;

import android.text.TextUtils;

import com.tortedex.beqbe.retrofit.ApiFactory2;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * One piece of a cube: the JSON fields of the service, then the local editing state. Ingredients
 * sort by position.
 */
public class Ingredient implements Serializable, Comparable<Ingredient> {
    public int id;
    /** "text", "carousel", "audio", "video", "title", "header", ... */
    public String kind;
    public String title;
    public String text;
    public int position;
    public int gap;
    public int element_id;
    public String element_type;
    public Asset asset;
    public Configs configs;
    public Map<String, String> configsMap;
    public String imgCaption;
    public String imgLink;
    /** Identifies an ingredient not yet given an id by the server. */
    public int hashCode;
    public Date content_modified_at;

    public String filePath;
    public String videoPath;
    public boolean isNew;
    public boolean uploaded;
    public boolean update;
    public boolean update_position;
    public boolean updateMedia;
    public boolean updateTitle;
    public int adapterPos;
    public int positionOld;

    /**
     * The original file behind a media text: a file host reference (a text that is no address)
     * is that file's address on the file host, a file host URL loses its "/convert..." part, any
     * other URL is returned as it is.
     */
    public String getOriginalUrl(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        // A text without "://" counts as a file host reference; for "abc" the result is
        // ApiFactory2.baseUrl() followed by "api/file/abc".
        if (!text.contains("://")) {
            return ApiFactory2.baseUrl() + "api/file/" + text;
        }
        // Cuts at the first "/convert" anywhere in the URL, so ".../file/x/convert?w=80" gives
        // ".../file/x".
        int convert = text.indexOf("/convert");
        return convert < 0 ? text : text.substring(0, convert);
    }

    /**
     * Stays the same for one ingredient across copies: its id once saved, else its hashCode
     * field, else its identity.
     */
    @Override
    public int hashCode() {
        // For example id 0 with the hashCode field 17 gives 17, and id 42 gives 42 whatever the
        // field holds.
        return id != 0 ? id : (hashCode != 0 ? hashCode : super.hashCode());
    }

    @Override
    public int compareTo(Ingredient other) {
        // Integer.compare cannot overflow the way a subtraction of positions could; equal
        // positions compare as 0.
        return Integer.compare(position, other.position);
    }

    public static class Configs implements Serializable {
        public String url;
        public Asset asset;
    }
}
