/*
 * Mirrors the nested listing JSON: a wrapper holding one Listing, whose qubes reuse Cube.Related
 * entries and start as an empty list.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** An entry of a cube's "listings": {"listing": {"id", "qubes": [{"attached_qube"}]}}. */
public class ListingItems implements Serializable {
    public Listing listing;

    public static class Listing implements Serializable {
        public int id;
        public List<Cube.Related> qubes = new ArrayList<>();
    }
}
