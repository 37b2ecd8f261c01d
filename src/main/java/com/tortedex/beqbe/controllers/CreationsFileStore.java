/*
 * Reads and writes a box's Creations as JSON through MediaUtils. The caller picks the file, so one
 * shared instance serves every box.
 */
package com.tortedex.beqbe.controllers;

import com.tortedex.beqbe.model.Creations;
import com.tortedex.beqbe.utils.MediaUtils;

import java.io.File;

/**
 * Keeps the creations of each of the user's boxes in its own file, <boxId>.json.
 */
public class CreationsFileStore {
    private static CreationsFileStore instance;

    /**
     * Creates the shared instance on the first call; the store keeps no other state.
     */
    public static CreationsFileStore getInstance() {
        if (instance == null) {
            instance = new CreationsFileStore();
        }
        return instance;
    }

    /** null when the file is missing, empty or broken. */
    public Creations loadCreations(File file) {
        return MediaUtils.loadJson(file, Creations.class);
    }

    public void save(Creations creations, File file) {
        MediaUtils.saveJson(file, creations);
    }
}
