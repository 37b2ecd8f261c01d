/*
 * Queues cubes in pending_qubes.json: addCubeIfAbsent appends a cube unless one with the same id
 * is already queued, and removeCube drops cubes by id. Both read through getCubes, which loads
 * lazily with Gson, and end in saveCubes, which writes the list unsorted so insertion order is
 * kept.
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

public class PendingCubeStore {

    private File file;
    private Cubes cubes;
    private static PendingCubeStore instance;

    private PendingCubeStore(Context context) {

        if (this.file == null) {
            this.file = new File(context.getFilesDir(), "pending_qubes.json");
        }

        if (this.file.exists()) {
            this.cubes = getCubes();
        }
    }

    public static PendingCubeStore getInstance(Context context) {

        if (instance == null) {
            instance = new PendingCubeStore(context);
        }

        return instance;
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
            // a corrupted file is discarded
            this.file.delete();
            return new Cubes();
        } finally {
            try {
                // Closing the JsonReader also closes the wrapped FileReader, covering the early
                // return above.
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

    private void saveCubes(Cubes cubes) {
        if (!this.file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        MediaUtils.saveJson(this.file, cubes);
        this.cubes = cubes;
    }

    /**
     * Keeps every cube whose id differs; the result is saved even when empty, so removing the last
     * cube writes an empty list.
     */
    public void removeCube(Cube cube) {

        ArrayList<Cube> cubes = this.getCubes();
        Cubes cs = new Cubes();

        if (cubes != null && !cubes.isEmpty()) {

            for (Cube item : cubes) {
                if (item.id != cube.id) {
                    cs.add(item);
                }
            }
        }

        this.saveCubes(cs);
    }

    public Cubes getCubes() {

        if (this.cubes == null || this.cubes.isEmpty()) {
            this.cubes = loadCubes();
        }

        return this.cubes;
    }

    /**
     * With queued ids [3, 8], adding id 8 returns without saving, and adding id 5 gives [3, 8, 5].
     */
    public void addCubeIfAbsent(Cube cube) {

        Cubes cubes = this.getCubes();
        if (cubes == null) {
            cubes = new Cubes();
        }

        if (!cubes.isEmpty()) {
            // this.cubes was just set by getCubes, so it is the same list as cubes whenever that
            // list is non-empty.
            for (Cube item : this.cubes) {
                if (item.id == cube.id) {
                    return;
                }
            }
        }

        // Appended at the end, and the edited cached list itself is what gets saved.
        cubes.add(cube);
        this.saveCubes(cubes);
    }
}
