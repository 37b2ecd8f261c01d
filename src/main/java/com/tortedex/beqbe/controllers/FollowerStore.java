/*
 * Keeps the list of followers in followers.json as a shared cache, loading it with Gson when the
 * cache is null or empty and saving it whole through MediaUtils.saveJson. getFollowers reads and
 * saveFollowers replaces the full list; no sorting or merging happens here.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.tortedex.beqbe.model.Followers;
import com.tortedex.beqbe.utils.MediaUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class FollowerStore {

    private File file;
    private Followers followers;
    private static FollowerStore instance;

    private FollowerStore(Context context) {

        if (this.file == null) {
            this.file = new File(context.getFilesDir(), "followers.json");
        }

        if (this.file.exists()) {
            this.followers = getFollowers();
        }
    }

    private Followers loadFollowers() {

        Followers followers = new Followers();

        FileReader fileReader;
        try {
            fileReader = new FileReader(this.file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A missing file gives null, so getFollowers can return null.
            return null;
        }

        JsonReader reader = new JsonReader(fileReader);
        reader.setLenient(true);

        boolean isCorrupted = false;

        try {
            Gson gson = new Gson();
            followers = gson.fromJson(reader, Followers.class);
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

        // A syntax error keeps whatever is cached, possibly null.
        return isCorrupted ? this.followers : followers;
    }

    public static FollowerStore getInstance(Context context) {
        if (instance == null) {
            instance = new FollowerStore(context);
        }

        return instance;
    }

    public Followers getFollowers() {

        // An empty list in memory is treated as not loaded and triggers another file read.
        if (this.followers == null || this.followers.isEmpty()) {
            this.followers = loadFollowers();
        }

        return this.followers;
    }

    public void saveFollowers(Followers followers) {
        if (!this.file.exists()) {
            try {
                this.file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        MediaUtils.saveJson(this.file, followers);
        // The given list becomes the cache after the write call, without copying or sorting.
        this.followers = followers;
    }
}
