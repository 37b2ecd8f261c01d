/*
 * Loads the Profile from its JSON file on the first getProfile call and serves the cached object
 * after that. saveProfile writes the file before updating the cache, and clear drops both.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;

import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.utils.MediaUtils;

import java.io.File;

/**
 * The signed-in user's profile, kept in profile.json. The Context given on the first getInstance
 * call decides the file location.
 */
public class ProfileController {
    private static ProfileController instance;

    private final File file;
    private Profile profile;

    private ProfileController(Context context) {
        file = new File(context.getFilesDir(), "profile.json");
    }

    public static ProfileController getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileController(context);
        }
        return instance;
    }

    /** null when no profile is stored. */
    public Profile getProfile() {
        // A missing profile is read from disk again on every call until one is saved, because a
        // null result is never cached.
        if (profile == null) {
            profile = MediaUtils.loadJson(file, Profile.class);
        }
        return profile;
    }

    public void saveProfile(Profile profile) {
        MediaUtils.saveJson(file, profile);
        this.profile = profile;
    }

    /** Forgets the profile, on disk too (sign-out). */
    public void clear() {
        profile = null;
        file.delete();
    }
}
