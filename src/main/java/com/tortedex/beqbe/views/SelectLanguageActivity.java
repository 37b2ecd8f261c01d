/*
 * Each of the two language buttons sets the static MediaTypes.contentLanguage to its code. It then
 * deletes the cached grid and category JSON files in the app's internal files directory before the
 * main screen starts.
 */
package com.tortedex.beqbe.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.utils.MediaTypes;

import java.io.File;

/**
 * Choice of content language. It stores the code in MediaTypes.contentLanguage and then opens the main
 * screen, removing itself from the back stack.
 */
public class SelectLanguageActivity extends AppCompatActivity {

    /**
     * Deletes grid_cache.json and categories.json from getFilesDir(). File.delete returns false
     * rather than throwing when a file is absent, and that result is ignored.
     */
    private void clearCache() {
        final File cacheFile = new File(getFilesDir(), "grid_cache.json");
        cacheFile.delete();
        final File categoriesFile = new File(getFilesDir(), "categories.json");
        categoriesFile.delete();
    }

    private void navigateToMain() {
        final Intent intent = new Intent(this, MainCubesActivity.class);
        // The cache is removed before the start call, so the old files are already gone when the
        // main screen starts.
        clearCache();
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_content_language);

        final View spanish = findViewById(R.id.language_select_spanish);
        final View english = findViewById(R.id.language_select_english);

        spanish.setOnClickListener(v -> {
            // The static field is set before navigating, so the main screen reads the new code.
            MediaTypes.contentLanguage = "es";
            navigateToMain();
        });

        english.setOnClickListener(v -> {
            MediaTypes.contentLanguage = "en";
            navigateToMain();
        });
    }
}
