/*
 * Hosts the cube image flow: a camera fragment first, then an edit fragment for the taken or
 * picked photo. The host swaps between them in the same root layout. The edit fragment reports a
 * saved image path, which is returned to the caller with RESULT_OK, or it reports a cancel, which
 * goes back to a new camera fragment. Closing the camera returns RESULT_CANCELED.
 */
package com.tortedex.beqbe.views;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import com.tortedex.beqbe.green.R;

public class ChoseCubeImageActivity extends AppCompatActivity implements CubeFragmentCamera.OnMediaTakenListener, ChoseCubeImageActivityFragment.EditListener {
    private ProgressDialog progressDialog;

    /**
     * Both dismiss and cancel are called on the same dialog; a null dialog means none was shown
     * yet.
     */
    protected void hideProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog.cancel();
        }
    }

    /**
     * Creates the spinner dialog lazily and reuses it afterwards. The isShowing check keeps
     * repeated calls from showing it twice.
     */
    protected void showProgress() {
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        this.progressDialog.setCancelable(false);
        if (!this.progressDialog.isShowing())
            this.progressDialog.show();
    }

    @Override
    public void onOrientationChanged(int orientation) {

    }

    @Override
    public void onCameraOpened() {

    }

    @Override
    public void onAudioPicked(String path) {

    }

    /**
     * A picked image takes the same path as a taken photo: the camera fragment is replaced by an
     * edit fragment for that file.
     */
    @Override
    public void onImagePicked(String path) {
        Fragment cameraFragment = ChoseCubeImageActivityFragment.newInstance(path);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.root_layout, cameraFragment, "cameraFrag");
        ft.commit();
    }

    @Override
    public void onVideoPicked(String filePath, String videoPath) {

    }

    @Override
    public void onVideoStarted() {

    }

    @Override
    public void onVideoStopped() {

    }

    @Override
    public void onPhotoTaken(String path) {
        Fragment cameraFragment = ChoseCubeImageActivityFragment.newInstance(path);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.root_layout, cameraFragment, "cameraFrag");
        ft.commit();
    }

    @Override
    public void onVideoEdited(String filePath, String videoPath, String title) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chose_cube_image);
        // Hides the status bar so the camera preview fills the screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        ButterKnife.bind(this);

        // Only a fresh start adds the camera fragment. After recreation, the fragment already in
        // root_layout is put back under the same tag instead of adding a second one.
        if (savedInstanceState == null) {
            Fragment cameraFragment = CubeFragmentCamera.newInstance(false, true);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.root_layout, cameraFragment, "cameraFrag");
            ft.commit();
        } else {
            Fragment frg = getSupportFragmentManager().findFragmentById(R.id.root_layout);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.root_layout, frg, "cameraFrag");
            ft.commit();
        }
    }

    @Override
    public void onCloseRequested() {
        setResult(RESULT_CANCELED);
        this.finish();
    }

    /**
     * Reuses the intent that launched this activity as the result data. The caller gets its own
     * extras back, plus image_path.
     */
    @Override
    public void onImageSaved(String result) {
        Intent data = getIntent();
        data.putExtra("image_path", result);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Cancelling an edit starts over with a new camera fragment rather than closing the activity.
     */
    @Override
    public void onEditCancelled() {
        CubeFragmentCamera fragCamera = CubeFragmentCamera.newInstance(false, true);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.root_layout, fragCamera, "cameraFrag");
        ft.commit();
    }
}
