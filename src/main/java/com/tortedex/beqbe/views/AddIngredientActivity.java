/*
 * The tool is picked once from the launch intent and shown as the only fragment. Every tool
 * answers through one of the listener interfaces this activity implements. Each media or text
 * callback builds an Ingredient and finishes with it, while cancel and close finish with no
 * result.
 */
package com.tortedex.beqbe.views;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.Ingredient;

/**
 * Adds one ingredient to a cube being edited, with the tool for "ing_type": 1 photo camera,
 * 2 video camera, 3 audio recorder, 4 text, 5 the cube's options (for the cube in
 * "com.tortedex.beqbe.CUBE"). Answers RESULT_OK with the new Ingredient in "new_ingredient", or,
 * for the options, with "update_cube" and the changed cube.
 */
public class AddIngredientActivity extends AppCompatActivity implements
        CubeFragmentCamera.OnMediaTakenListener,
        CubeFragmentAudio.OnFragmentInteractionListener,
        CubeFragmentText.CubeTextListener,
        CubeOptionsFragment.CubeOptionsListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the tool, so adding it again would stack
        // a second copy.
        if (savedInstanceState != null) {
            return;
        }
        Fragment tool;
        // A missing or unknown type opens the photo camera.
        switch (getIntent().getIntExtra("ing_type", 1)) {
            case 2:
                tool = CubeFragmentCamera.newInstance(true, false);
                break;
            case 3:
                tool = CubeFragmentAudio.newInstance(ContextCompat.getColor(this, R.color.colorPrimary));
                break;
            case 4:
                tool = CubeFragmentText.newInstance("", "");
                break;
            case 5:
                tool = CubeOptionsFragment.newInstance((Cube) getIntent().getSerializableExtra("com.tortedex.beqbe.CUBE"));
                break;
            default:
                tool = CubeFragmentCamera.newInstance(false, false);
        }
        // android.R.id.content lets the tool fill the window without a layout of its own.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, tool, "tool").commit();
    }

    /**
     * All ingredient callbacks end here. kind is "carousel", "video", "audio" or "text", and
     * fields a tool does not supply stay null. The extra requires Ingredient to be Serializable or
     * Parcelable.
     */
    private void returnIngredient(String kind, String title, String text, String filePath, String videoPath) {
        Ingredient ingredient = new Ingredient();
        ingredient.isNew = true;
        ingredient.kind = kind;
        ingredient.title = title;
        ingredient.text = text;
        ingredient.filePath = filePath;
        ingredient.videoPath = videoPath;
        setResult(RESULT_OK, new Intent().putExtra("new_ingredient", ingredient));
        finish();
    }

    @Override
    public void onPhotoTaken(String filePath) {
        returnIngredient("carousel", null, null, filePath, null);
    }

    @Override
    public void onImagePicked(String filePath) {
        // A picked image is returned exactly like a taken photo.
        onPhotoTaken(filePath);
    }

    @Override
    public void onVideoPicked(String filePath, String videoPath) {
        returnIngredient("video", null, null, filePath, videoPath);
    }

    @Override
    public void onVideoEdited(String filePath, String videoPath, String title) {
        // Only an edited video carries a title; a picked one returns it as null.
        returnIngredient("video", title, null, filePath, videoPath);
    }

    @Override
    public void onAudioSelected(String filePath) {
        returnIngredient("audio", null, null, filePath, null);
    }

    @Override
    public void onAudioPicked(String filePath) {
        onAudioSelected(filePath);
    }

    @Override
    public void onTextSaved(String title, String contents) {
        returnIngredient("text", title, contents, null, null);
    }

    @Override
    public void onSaveOptions(Cube cube) {
        // The update_cube flag lets the caller tell a changed cube from a new ingredient.
        setResult(RESULT_OK, new Intent().putExtra("update_cube", true).putExtra("com.tortedex.beqbe.CUBE", cube));
        finish();
    }

    @Override
    public void onCancelOptions() {
        // Finishing without setResult gives the caller RESULT_CANCELED.
        finish();
    }

    /**
     * No route deletes a cube, so the options' delete card leaves the cube as it is.
     */
    @Override
    public void onDeleteCube() {
    }

    /**
     * The tools' close buttons.
     */
    @Override
    public void onCloseRequested() {
        finish();
    }

    // The camera's state changes need nothing here: this screen has no tabs to lock or hide.
    @Override
    public void onOrientationChanged(int orientation) {
    }

    @Override
    public void onVideoStarted() {
    }

    @Override
    public void onVideoStopped() {
    }

    @Override
    public void onCameraOpened() {
    }
}
