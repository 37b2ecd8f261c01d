/*
 * Reads and writes a Grid as JSON through MediaUtils. The file the caller passes selects which
 * screen's cache is used, so one stateless shared instance covers them all.
 */
package com.tortedex.beqbe.controllers;

import com.tortedex.beqbe.model.Grid;
import com.tortedex.beqbe.utils.MediaUtils;

import java.io.File;

/**
 * Keeps the last grid of each screen in its own file: grid_cache.json for the home grid,
 * cat_<id>.json for a category.
 */
public class GridCache {
    private static GridCache instance;

    /**
     * Builds the shared instance on the first call.
     */
    public static GridCache getInstance() {
        if (instance == null) {
            instance = new GridCache();
        }
        return instance;
    }

    /** null when the file is missing, empty or broken. */
    public Grid load(File file) {
        return MediaUtils.loadJson(file, Grid.class);
    }

    public void save(Grid grid, File file) {
        MediaUtils.saveJson(file, grid);
    }
}
