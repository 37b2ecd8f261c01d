/*
 * Read-only view of a grid screen: one highlighted cube and rows that each group cubes under a
 * category. The fields are private and have no setters, and the getters hand out the live lists.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A grid screen: {"highlight": CubeGrid, "rows": [{"category": Category, "cubes": [CubeGrid]}]}.
 */
public class Grid implements Serializable {
    private CubeGrid highlight;
    /**
     * Starts empty, so a grid JSON without rows gives an empty list instead of null when Gson
     * builds the object through its default constructor.
     */
    private List<Row> rows = new ArrayList<>();

    public CubeGrid getHighlightCube() {
        return highlight;
    }

    public List<Row> getRows() {
        return rows;
    }

    public static class Row implements Serializable {
        private Category category;
        private List<CubeGrid> cubes = new ArrayList<>();

        public Category getCategory() {
            return category;
        }

        public List<CubeGrid> getCubes() {
            return cubes;
        }
    }
}
