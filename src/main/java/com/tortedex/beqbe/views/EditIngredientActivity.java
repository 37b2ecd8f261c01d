/*
 * Hosts a single editor fragment, chosen in onCreate from the launch extras, and turns each
 * callback the fragments make into the activity's result and finish. Every save path goes through
 * titled and finishWith, so a saved result always carries RESULT_OK and a title. Delete also
 * reports RESULT_OK but carries only del_ing. Cancel and back leave RESULT_CANCELED with no data.
 * The activity keeps no fields of its own between these steps.
 */
package com.tortedex.beqbe.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.tortedex.beqbe.model.CubeViewIng;
import com.tortedex.beqbe.utils.MediaUtils;

import java.io.File;

/**
 * Edits one ingredient in the editor fragment of its type: 1 photo, 2 video, 3 audio, 4 text.
 * Takes "ingredient" (CubeViewIng), or "video_uri" alone for a picked video, and
 * "video_is_too_long". Answers RESULT_OK with "title" and "content", "filePath" or "videoPath"
 * (with its thumbnail in "filePath"), or with "del_ing" when the ingredient is to be deleted.
 */
public class EditIngredientActivity extends AppCompatActivity implements
        EditIngredientTextFragment.OnIngredientTextEdited,
        EditIngredientFotoFragment.OnIngredientFotoEdited,
        EditIngredientAudioFragment.IngredientAudioListener,
        EditIngredientVideoFragment.IngredientSubmitListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the editor fragment by itself, so
        // adding another here would stack a second editor over it.
        if (savedInstanceState != null) {
            return;
        }
        Intent intent = getIntent();
        CubeViewIng ingredient = (CubeViewIng) intent.getSerializableExtra("ingredient");
        boolean tooLong = intent.getBooleanExtra("video_is_too_long", false);
        Fragment editor = null;
        // No ingredient means a video was just picked: the editor starts from its Uri with no
        // title. If there is no Uri either, editor stays null and the activity closes.
        if (ingredient == null) {
            Uri videoUri = intent.getParcelableExtra("video_uri");
            if (videoUri != null) {
                editor = EditIngredientVideoFragment.newInstanceWithUri(videoUri, null, tooLong);
            }
        } else if (ingredient.type == 1) {
            editor = EditIngredientFotoFragment.newInstance(ingredient.filePath, ingredient.title);
        } else if (ingredient.type == 2) {
            // TextUtils.isEmpty treats null and "" alike. For example, videoPath "" with filePath
            // "a.mp4" opens a.mp4.
            String video = TextUtils.isEmpty(ingredient.videoPath) ? ingredient.filePath : ingredient.videoPath;
            editor = EditIngredientVideoFragment.newInstanceWithPath(video, ingredient.title, tooLong);
        } else if (ingredient.type == 3) {
            editor = EditIngredientAudioFragment.newInstance(ingredient.filePath, ingredient.title);
        } else if (ingredient.type == 4) {
            editor = EditIngredientTextFragment.newInstance(ingredient.title, ingredient.content);
        }
        // Any other type, or no usable extras, finishes without setResult, which the caller
        // receives as RESULT_CANCELED.
        if (editor == null) {
            finish();
            return;
        }
        // The editor fills the whole content area under the tag "editor". commit queues the
        // transaction, so it runs after onCreate returns.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, editor, "editor").commit();
    }

    /**
     * Every save and the delete leave through here, so all of them report RESULT_OK; only
     * onCancelEdit reports otherwise.
     */
    private void finishWith(Intent data) {
        setResult(RESULT_OK, data);
        finish();
    }

    private Intent titled(String title) {
        return new Intent().putExtra("title", title);
    }

    @Override
    public void saveIngredientText(String title, String content) {
        finishWith(titled(title).putExtra("content", content));
    }

    @Override
    public void saveIngredientFoto(String title, String imagen) {
        finishWith(titled(title).putExtra("filePath", imagen));
    }

    @Override
    public void onAudioSaved(String title, String path) {
        finishWith(titled(title).putExtra("filePath", path));
    }

    /**
     * The trimmed video goes back with a frame of it as its thumbnail; with no frame to be had,
     * "filePath" is left out.
     */
    @Override
    public void onSubmit(String title, String path) {
        Intent data = titled(title).putExtra("videoPath", path);
        // Takes a small frame of the saved video. createVideoThumbnail returns null when the file
        // yields no frame, which skips the thumbnail.
        Bitmap frame = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
        if (frame != null) {
            // The file is named from the current time in milliseconds plus .jpg, in the app's
            // private files directory. The path that saveBitmap returns, not thumbPath itself, is
            // what goes into filePath.
            String thumbPath = getFilesDir().getPath() + File.separator + System.currentTimeMillis() + ".jpg";
            data.putExtra("filePath", MediaUtils.saveBitmap(frame, thumbPath).getPath());
        }
        finishWith(data);
    }

    /**
     * The video is loaded and within the limits; nothing here waits for that, since the trimmer's
     * own button saves it.
     */
    @Override
    public void onReady() {
    }

    @Override
    public void onDeleteIngredient() {
        finishWith(new Intent().putExtra("del_ing", true));
    }

    @Override
    public void onCancelEdit() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onGoBack() {
        // Back from the editor counts as a cancel: same result and same finish.
        onCancelEdit();
    }
}
