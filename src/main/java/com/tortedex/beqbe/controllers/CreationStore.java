/*
 * Holds the user's creations as a lazily loaded shared list backed by creations.json, reading with
 * Gson and writing with MediaUtils.saveJson. Every change goes through saveCreations, which sorts
 * the list in place by Creation's natural order before writing and caching it. Creations without
 * an assigned id carry id 0 until assignId gives one to the first such entry.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.tortedex.beqbe.model.Creation;
import com.tortedex.beqbe.model.Creations;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.utils.MediaUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class CreationStore {

    private File file;
    private Creations creations;
    private static CreationStore instance;

    private CreationStore(Context context) {

        if (this.file == null) {
            this.file = new File(context.getFilesDir(), "creations.json");
        }

        if (this.file.exists()) {
            this.creations = getCreations();
        }
    }

    private Creations loadCreations() {

        Creations creations = new Creations();

        FileReader fileReader;
        try {
            fileReader = new FileReader(this.file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A missing file yields null rather than an empty list, so getCreations can return
            // null and callers check for it.
            return null;
        }

        JsonReader reader = new JsonReader(fileReader);
        reader.setLenient(true);

        boolean isCorrupted = false;
        try {
            Gson gson = new Gson();
            creations = gson.fromJson(reader, Creations.class);

        } catch (JsonSyntaxException e) {
            isCorrupted = true;
            e.printStackTrace();

        } finally {
            try {
                fileReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // On a syntax error the current cache is kept, which may be null.
        return isCorrupted ? this.creations : creations;
    }

    public static CreationStore getInstance(Context context) {

        if (instance == null) {
            instance = new CreationStore(context);
        }

        return instance;
    }

    public void addCreation(Creation creation) {

        Creations creations = this.getCreations();
        if (creations == null) {
            creations = new Creations();
        }

        // Index 0 does not fix the final position, because saveCreations sorts before writing.
        creations.add(0, creation);
        this.saveCreations(creations);
    }

    public Creations getCreations() {

        if (this.creations == null || this.creations.isEmpty()) {
            this.creations = loadCreations();
        }

        return this.creations;
    }

    public void removeCreation(int id) {

        Creations creations = getCreations();
        Creations cs = new Creations();

        if (creations == null) {
            creations = new Creations();
        }

        // An empty or missing list writes nothing; removing the last remaining creation still
        // saves an empty list.
        if (creations != null && !creations.isEmpty()) {

            for (Creation item : creations) {
                if (item.id != id) {
                    cs.add(item);
                }
            }

            this.saveCreations(cs);
        }
    }

    public void saveCreations(Creations creations) {

        if (!this.file.exists()) {
            try {
                this.file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Sorts the caller's list in place, so the object passed in is reordered as well.
        Collections.sort(creations);

        MediaUtils.saveJson(this.file, creations);
        this.creations = creations;
    }

    public void updateCreation(Cube cube) {

        ArrayList<Creation> creations = this.getCreations();
        Creations cs = new Creations();

        if (creations == null) {
            creations = new Creations();
        }

        // Matching items are edited in place, so the cached objects change even before the save.
        if (creations != null && !creations.isEmpty()) {

            for (Creation item : creations) {
                if (item.id == cube.id) {
                    // privacy_level 0 gives is_public false; any other value, such as 2, gives
                    // true.
                    item.is_public = cube.privacy_level != 0;
                    item.name = cube.name;
                }

                cs.add(item);
            }

            this.saveCreations(cs);
        }
    }

    /**
     * Gives the id to the first creation, in stored sorted order, whose id is still 0; ids [5, 0,
     * 0] with assignId(7) become [5, 7, 0] before resorting. The list is saved even when no zero
     * id is found, and nothing happens when no list can be loaded.
     */
    public void assignId(int id) {
        Creations cs = new Creations();
        ArrayList<Creation> creations = this.getCreations();
        if (creations == null) {
            return;
        }

        boolean founded = false;
        for (Creation item : creations) {
            if (item.id == 0 && !founded) {
                item.id = id;
                founded = true;
            }

            cs.add(item);
        }

        this.saveCreations(cs);
    }
}
