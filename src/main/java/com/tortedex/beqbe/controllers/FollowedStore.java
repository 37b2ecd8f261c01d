/*
 * Keeps the list of followed users in following.json as a shared cache, loading it with Gson when
 * the cache is null or empty and saving it whole through MediaUtils.saveJson. Callers read with
 * getFolloweds and replace the full list with saveFolloweds; nothing is sorted or merged here.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.tortedex.beqbe.model.Followeds;
import com.tortedex.beqbe.utils.MediaUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class FollowedStore {

    private File file;
    private Followeds followeds;
    private static FollowedStore instance;

    private FollowedStore(Context context) {

        if (this.file == null) {
            this.file = new File(context.getFilesDir(), "following.json");
        }

        if (this.file.exists()) {
            this.followeds = getFolloweds();
        }
    }

    private Followeds loadFolloweds() {

        Followeds followeds = new Followeds();

        FileReader fileReader;
        try {
            fileReader = new FileReader(this.file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A missing file gives null, so getFolloweds can return null.
            return null;
        }

        JsonReader reader = new JsonReader(fileReader);
        reader.setLenient(true);

        boolean isCorrupted = false;

        try {
            Gson gson = new Gson();
            followeds = gson.fromJson(reader, Followeds.class);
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
        return isCorrupted ? this.followeds : followeds;
    }

    public static FollowedStore getInstance(Context context) {
        if (instance == null) {
            instance = new FollowedStore(context);
        }

        return instance;
    }

    public Followeds getFolloweds() {

        // An empty cached list counts as not loaded, so each call with an empty list reads the
        // file again.
        if (this.followeds == null || this.followeds.isEmpty()) {
            this.followeds = loadFolloweds();
        }

        return this.followeds;
    }

    public void saveFolloweds(Followeds followeds) {
        if (!this.file.exists()) {
            try {
                this.file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        MediaUtils.saveJson(this.file, followeds);
        // The list is cached as given, after the write call.
        this.followeds = followeds;
    }
}
