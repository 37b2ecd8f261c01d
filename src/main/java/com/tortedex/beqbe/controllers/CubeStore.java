/*
 * Shared cache of the user's cubes in my_cubes.json, loaded with Gson when the cache is null or
 * empty and written by saveCubes, which sorts by Cube's natural order first. addCube and
 * updateCube both read through getCubes and finish in saveCubes, while findCube looks only at what
 * is already in memory.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.Cubes;
import com.tortedex.beqbe.utils.MediaUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class CubeStore {

    private File file;
    private Cubes cubes;
    private static CubeStore instance;

    private CubeStore(Context context) {

        if (this.file == null) {
            this.file = new File(context.getFilesDir(), "my_cubes.json");
        }

        if (this.file.exists()) {
            // Loads directly instead of through getCubes; the result is the same because the cache
            // is still null here.
            this.cubes = loadCubes();
        }
    }

    private Cubes loadCubes() {

        Cubes cubes = new Cubes();

        FileReader fileReader;
        try {
            fileReader = new FileReader(this.file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A missing file gives an empty list.
            return cubes;
        }

        JsonReader reader = new JsonReader(fileReader);
        reader.setLenient(true);

        try {
            Gson gson = new Gson();
            cubes = gson.fromJson(reader, Cubes.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            // A corrupt file is treated as holding no cubes; the file itself stays until the next
            // save overwrites it.
            return new Cubes();
        } finally {
            try {
                // Closing the JsonReader also closes the FileReader it wraps, which covers the
                // early return above.
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            fileReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return cubes;
    }

    public static CubeStore getInstance(Context context) {

        if (instance == null) {
            instance = new CubeStore(context);
        }

        return instance;
    }

    private void saveCubes(Cubes cubes) {

        if (!this.file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Collections.sort(cubes);

        MediaUtils.saveJson(this.file, cubes);
        this.cubes = cubes;
    }

    /**
     * Searches the cache only, without loading; returns null if nothing is loaded yet or no id
     * matches.
     */
    public Cube findCube(int id) {

        if (this.cubes != null && !this.cubes.isEmpty()) {
            for (Cube item : this.cubes) {
                if (item.id == id) {
                    return item;
                }
            }
        }

        return null;
    }

    public Cubes getCubes() {

        if (this.cubes == null || this.cubes.isEmpty()) {
            this.cubes = loadCubes();
        }

        return this.cubes;
    }

    public void addCube(Cube cube) {

        Cubes cubes = this.getCubes();
        if (cubes == null) {
            cubes = new Cubes();
        }

        // Position 0 is overridden by the sort in saveCubes.
        cubes.add(0, cube);
        this.saveCubes(cubes);
    }

    public void updateCube(Cube cube) {

        ArrayList<Cube> cubes = this.getCubes();

        Cubes cs = new Cubes();

        if (cubes == null) {
            cubes = new Cubes();
        }

        // With no stored cubes the given one becomes the only entry; otherwise it only replaces
        // entries with the same id and is not added when none match.
        if (cubes.isEmpty()) {
            cs.add(0, cube);
        } else {

            for (Cube item : cubes) {
                if (item.id == cube.id) {
                    cs.add(cube);
                } else {
                    cs.add(item);
                }
            }
        }

        this.saveCubes(cs);
    }
}
