/*
 * Besides the server fields, a cube holds lists of ingredients, related cubes, listings and
 * galleries, plus the nested Creator and Related types. Every collection and the profileInfo map
 * starts empty, so a cube built in code has no null collections. compareTo, equals and hashCode
 * are its only behaviour, and sorting uses the package's DateOrder with the operands swapped.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A cube as the service sends it (field names are the JSON names) plus local state.
 *
 * Dates: every Date field of the model (Cube, Ingredient, Creation, Conversation, Message, Alert)
 * is read with a plain new Gson(), which takes ISO 8601, so the server writes them as
 * "yyyy-MM-dd'T'HH:mm:ss'Z'" in UTC, e.g. "2020-05-01T10:15:30Z". Whole seconds: the local JSON
 * files are written in Gson's default date format, which keeps no milliseconds, and a date that
 * lost them would no longer equal the server's.
 *
 * Cubes sort newest first by updated_at; those without a date go last. Two cubes are equal when
 * their ids are.
 */
public class Cube implements Serializable, Comparable<Cube> {
    public int id;
    public String name;
    public String description;
    public String slug;
    /** "profile" for a profile cube. */
    public String type;
    /** 0 private .. 3 public. */
    public int privacy_level;
    public boolean saved_by_user;
    public int creator_user_id;
    public int creator_profile_id;
    public Creator creator;
    public Asset thumbnail;
    public List<Ingredient> ingredients = new ArrayList<>();
    public List<Related> similar_qubes = new ArrayList<>();
    public List<ListingItems> listings = new ArrayList<>();
    public List<GalleryItem> galleries = new ArrayList<>();
    public ArrayList<Integer> category_ids = new ArrayList<>();
    public ArrayList<String> tag_list = new ArrayList<>();
    public int comments_count;
    public Date content_modified_at;
    public Date updated_at;
    /** Filled by CubeDeserializer from "profile_info". */
    public Map<String, String> profileInfo = new HashMap<>();

    @Override
    public int compareTo(Cube other) {
        return DateOrder.compare(other.updated_at, updated_at);
    }

    @Override
    public boolean equals(Object o) {
        // Every other field is ignored, so a stale copy and a fresh copy of one cube are equal,
        // and contains or indexOf on a list finds the old copy by id.
        return o instanceof Cube && ((Cube) o).id == id;
    }

    @Override
    public int hashCode() {
        // Returning id keeps hashCode consistent with the id-only equals.
        return id;
    }

    public static class Creator implements Serializable {
        public int id;
        public Asset thumbnail;
    }

    /** An entry of similar_qubes or of a listing's qubes. */
    public static class Related implements Serializable {
        /**
         * The related cube sits one level down, under attached_qube.
         */
        public Cube attached_qube;
    }
}
