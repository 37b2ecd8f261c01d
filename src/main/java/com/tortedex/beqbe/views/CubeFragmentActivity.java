/*
 * Collects media pieces (photos, videos, audio clips and text notes) into a list, then takes cube
 * options and uploads the result. The capture fragment placed in root_layout reports each new
 * piece through a listener callback, and each callback appends a CubeViewIng to the shared
 * ingredients list. CubeIngAdapter shows that list in a side grid that slides in and out. The
 * footer tabs swap the capture fragment, and orientation callbacks rotate the footer and grid by
 * hand according to menuState. Saving the options turns the list into Ingredient objects, stores
 * the cube and starts a background upload; a local broadcast receiver then opens the created cube
 * or shows an error dialog.
 */
package com.tortedex.beqbe.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tortedex.beqbe.adapters.CubeIngAdapter;
import com.tortedex.beqbe.controllers.CategoryStore;
import com.tortedex.beqbe.controllers.CreationStore;
import com.tortedex.beqbe.controllers.CubeStore;
import com.tortedex.beqbe.dialogs.NoticeDialog;
import com.tortedex.beqbe.dialogs.UploadErrorDialog;
import com.tortedex.beqbe.listeners.ReorderTouchCallback;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Categories;
import com.tortedex.beqbe.model.Creation;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.CubeViewIng;
import com.tortedex.beqbe.model.CubeViewIngs;
import com.tortedex.beqbe.model.Ingredient;
import com.tortedex.beqbe.services.CubeActionsIntentService;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements the callbacks of the capture fragments, the options fragment, the adapter and two
 * dialogs, so those pieces report back through this activity.
 */
public class CubeFragmentActivity extends ProgressDialogActivity implements CubeFragmentCamera.OnMediaTakenListener, CubeFragmentAudio.OnFragmentInteractionListener, CubeFragmentText.CubeTextListener, CubeOptionsFragment.CubeOptionsListener, CubeIngAdapter.OnIngClickListener, NoticeDialog.NoticeDialogListener, GestureDetector.OnGestureListener, UploadErrorDialog.UploadErrorListener {

    /**
     * Footer tabs; each show*Tabs method hides the tab of the current mode and one separator next
     * to it.
     */
    @BindView(R.id.switchToFoto) TextView switchToFoto;
    @BindView(R.id.switchToVideo) TextView switchToVideo;
    @BindView(R.id.switchToAudio) TextView switchToAudio;
    @BindView(R.id.switchToText) TextView switchToText;
    @BindView(R.id.first_separator) View firstSeparator;
    @BindView(R.id.second_separator) View secondSeparator;
    @BindView(R.id.third_separator) View thirdSeparator;
    /**
     * Holds the ingredient grid. setupLayout gives it a negative left margin of one grid width so
     * it starts off screen, and the slide methods then move it with translations.
     */
    @BindView(R.id.gridIngsParent) RelativeLayout gridIngsParent;
    @BindView(R.id.footer_parent) LinearLayout footerParent;
    @BindView(R.id.acceptCubeBtn) AppCompatImageButton acceptCubeBtn;
    /**
     * setupLayout sets its width to quarterScreenSize and its bottom padding to the footer height
     * plus the accept button height, so the last rows stay uncovered.
     */
    @BindView(R.id.gridIngs) RecyclerView recyclerView;

    private GestureDetector gestureDetector;

    private CubeFragmentCamera cameraFragment;
    private CubeFragmentAudio audioFragment;
    private CubeFragmentText textFragment;
    private CubeIngAdapter ingredientsAdapter;
    /**
     * Backing list, passed to ingredientsAdapter in setupLayout. Every change made to it in this
     * class is followed by an adapter call (showNewIngredient, removeIngredientAt,
     * updateIngredientAt or refreshIngredients) so the grid stays in step.
     */
    private CubeViewIngs ingredients = new CubeViewIngs();
    /**
     * openIngredientEditor sets editingIngredient and editingIndex, and onActivityResult reads
     * them when the editor returns. Both are saved in onSaveInstanceState so they survive a
     * recreation while the editor is open.
     */
    private CubeViewIng editingIngredient = new CubeViewIng();
    /**
     * onSaveOptions replaces this with the cube that carries the chosen options; the receiver
     * later writes the server id and slug into it before openCreatedCube runs.
     */
    private Cube cube = new Cube();

    private BroadcastReceiver cubeCreateReceiver;

    private boolean isVideoMode = false;
    /**
     * Property name that animateGrid passes to ObjectAnimator; applyGridOrientation sets
     * translationX for state 0 and translationY for both rotated states.
     */
    private String translationProperty = "translationX";

    /**
     * A quarter of the shorter screen side, computed in measureScreen; it is both the grid width
     * and the slide distance.
     */
    private int quarterScreenSize;
    private int screenWidth, screenHeight;
    /**
     * 0, 1 and 2 choose the portrait, landscape and inverted landscape slides in toggleMenu; the
     * same value picks the fling axis and direction and the footer and grid rotation.
     */
    private int menuState = 0; // Default to portrait
    private int editingIndex;
    /**
     * footerHeight and footerWidth stay 0 until the one-shot layout listener in setupLayout
     * measures the footer.
     */
    private int footerHeight;
    private int footerWidth;

    /**
     * Flipped only in animateGrid's onAnimationEnd, so during the 500 ms slide it still holds the
     * state from before the slide started.
     */
    private boolean isLeftMenuOpen = false;
    /**
     * Set in onAttachFragment; true only when the most recently attached fragment is a
     * CubeFragmentCamera.
     */
    private boolean isCameraShown = false;

    /**
     * Hides the grid and footer and shows the options fragment with an empty Cube; onSaveOptions
     * or onCancelOptions comes back from it. ADJUST_PAN makes the keyboard pan the window over the
     * form instead of resizing it.
     */
    @OnClick void openCategoriesFragment() {
        setSystemUiMode(View.SYSTEM_UI_FLAG_VISIBLE);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        gridIngsParent.setVisibility(View.GONE);
        footerParent.setVisibility(View.GONE);
        replaceFragment(CubeOptionsFragment.newInstance(new Cube()));
    }

    @OnClick void switchToFoto() {
        // If the ingredient grid is open, close it automatically
        if (isLeftMenuOpen) {
            toggleMenu();
        }

        // The photo and video tabs stay unclickable until onVideoStopped enables them again.
        switchToVideo.setClickable(false);
        switchToFoto.setClickable(false);
        setSystemUiMode(View.SYSTEM_UI_FLAG_FULLSCREEN);

        // A false first argument selects photo mode, just as setupFromIntent passes isVideoMode in
        // that position.
        cameraFragment = CubeFragmentCamera.newInstance(false, false);

        if (cameraFragment.isVisible()) {
            cameraFragment.showPhotoMode();
        } else {
            replaceFragment(cameraFragment);
        }
        cameraFragment.refreshOrientation();

        // Same tab pattern as showVideoTabs, except that the photo tab is hidden and the video tab
        // is shown.
        firstSeparator.setVisibility(View.GONE);
        secondSeparator.setVisibility(View.VISIBLE);
        thirdSeparator.setVisibility(View.VISIBLE);
        switchToFoto.setVisibility(View.GONE);
        switchToVideo.setVisibility(View.VISIBLE);
        switchToAudio.setVisibility(View.VISIBLE);
        switchToText.setVisibility(View.VISIBLE);
        // false because the camera runs full screen, so the accept button only needs to clear the
        // footer.
        updateAcceptButtonMargin(false);
    }

    @OnClick void switchToVideo() {
        // If the ingredient grid is open, close it automatically
        if (isLeftMenuOpen) {
            toggleMenu();
        }

        switchToVideo.setClickable(false);
        switchToFoto.setClickable(false);
        setSystemUiMode(View.SYSTEM_UI_FLAG_FULLSCREEN);

        cameraFragment = CubeFragmentCamera.newInstance(true, false);

        if (cameraFragment.isVisible()) {
            cameraFragment.showVideoMode();
        } else {
            replaceFragment(cameraFragment);
        }
        cameraFragment.refreshOrientation();

        showVideoTabs();
        updateAcceptButtonMargin(false);
    }

    @OnClick void switchToText() {
        // Text and audio screens are laid out upright, so the footer and grid first return to
        // portrait and menuState becomes 0.
        resetOrientation();

        // If the ingredient grid is open, close it automatically
        if (isLeftMenuOpen) {
            toggleMenu();
        }

        setSystemUiMode(View.SYSTEM_UI_FLAG_VISIBLE);
        textFragment = CubeFragmentText.newInstance("", "");

        if (!textFragment.isVisible()) {
            replaceFragment(textFragment);
        }

        showTextTabs();
        // true adds the action bar height to the accept button margin for these non-fullscreen
        // modes.
        updateAcceptButtonMargin(true);
    }

    @OnClick void switchToAudio() {
        resetOrientation();

        // If the ingredient grid is open, close it automatically
        if (isLeftMenuOpen) {
            toggleMenu();
        }

        setSystemUiMode(View.SYSTEM_UI_FLAG_VISIBLE);
        // The audio fragment receives the primary color resolved against the current theme.
        audioFragment = CubeFragmentAudio.newInstance(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getTheme()));

        if (!audioFragment.isVisible()) {
            replaceFragment(audioFragment);
        }

        showAudioTabs();
        updateAcceptButtonMargin(true);
    }

    /**
     * The order of steps matters. ButterKnife.bind fills the views, measureScreen computes the
     * sizes that setupLayout uses, and setupLayout builds the adapter that restoreState refreshes.
     * The progress shown for missing categories is closed by the receiver when a broadcast
     * arrives.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cube_fragment);
        ButterKnife.bind(this);

        // Load categories if they are not stored yet
        Categories storedCategories = CategoryStore.getInstance(this).loadCategories();
        if (storedCategories == null || storedCategories.isEmpty()) {
            showProgress("");
            MyIntentService.startGetCategories(this);
        }

        measureScreen();
        setupLayout();

        // A fresh start picks the first capture screen from the intent extras. A recreation reads
        // back the keys written in onSaveInstanceState, and restoreState then rebuilds the UI
        // around the fragment the manager restored.
        if (savedInstanceState == null) {
            setupFromIntent();
        } else {
            isLeftMenuOpen = savedInstanceState.getBoolean("is_left_menu_open", false);
            editingIndex = savedInstanceState.getInt("editing_index");
            editingIngredient = (CubeViewIng) savedInstanceState.getSerializable("editing_ingredient");
            restoreState(savedInstanceState);
        }

        gestureDetector = new GestureDetector(this, this);

        // Every broadcast this receiver gets closes the progress dialog, which covers both the
        // category load and the upload; only CUBE_CREATE is examined further.
        cubeCreateReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                dismissProgress();
                if ("com.tortedex.beqbe.services.action.CUBE_CREATE".equals(intent.getAction())) {
                    // A missing CUBE_ID extra defaults to 0, so a result without an id is treated
                    // the same as an error flag.
                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false) || intent.getIntExtra("com.tortedex.beqbe.CUBE_ID", 0) == 0) {
                        UploadErrorDialog uploadErrorDialog = new UploadErrorDialog();
                        uploadErrorDialog.setCancelable(false);
                        // The result may arrive while the screen is stopped and its state saved.
                        getSupportFragmentManager().beginTransaction().add(uploadErrorDialog, "UploadError").commitAllowingStateLoss();
                    } else {
                        // On success the id goes into the cube kept from onSaveOptions, and so
                        // does the slug when present; then the cube is stored again and opened.
                        CubeFragmentActivity.this.cube.id = intent.getIntExtra("com.tortedex.beqbe.CUBE_ID", 0);
                        if (intent.getStringExtra("cube_slug") != null) {
                            CubeFragmentActivity.this.cube.slug = intent.getStringExtra("cube_slug");
                        }
                        openCreatedCube();
                    }
                }
            }
        };

        // Set up a receiver for results. It stays registered until onDestroy, so results that
        // arrive while the screen is in the background still close the progress and open the cube.
        IntentFilter intentFilter = new IntentFilter("com.tortedex.beqbe.services.action.GET_CATEGORIES");
        intentFilter.addAction("com.tortedex.beqbe.services.action.CUBE_CREATE");
        LocalBroadcastManager.getInstance(this).registerReceiver(cubeCreateReceiver, intentFilter);
    }

    /**
     * Pairs with the registration at the end of onCreate.
     */
    @Override protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cubeCreateReceiver);
        super.onDestroy();
    }

    /**
     * setSystemUiVisibility replaces the whole flag set, so a call with SYSTEM_UI_FLAG_VISIBLE,
     * which is 0, also clears fullscreen.
     */
    protected void setSystemUiMode(int uiMode) {
        getWindow().getDecorView().setSystemUiVisibility(uiMode);
    }

    /**
     * Back does not leave directly; the confirmation dialog's onOk calls finish.
     */
    @Override public void onBackPressed() {
        NoticeDialog.newInstance(R.string.salir_cubo_title, R.string.salir_cubo_text).show(getSupportFragmentManager(), "CONFIRM");
    }

    @Override protected void onResume() {
        super.onResume();

        // If the camera is open, set to fullscreen
        Fragment fb = getSupportFragmentManager().findFragmentById(R.id.root_layout);
        // The fragment in root_layout decides the mode; only the camera gets fullscreen back on
        // return.
        if (fb != null && fb instanceof CubeFragmentCamera) {
            setSystemUiMode(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override protected void onPause() {
        super.onPause();
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys must match the ones read back in onCreate ("is_left_menu_open", "editing_index",
     * "editing_ingredient") and restoreState ("ingredients").
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list and the edited item are stored as Serializable so that restoreState and
        // onCreate can cast them back.
        outState.putSerializable("ingredients", ingredients);
        outState.putSerializable("is_left_menu_open", isLeftMenuOpen);
        outState.putInt("editing_index", editingIndex);
        outState.putSerializable("editing_ingredient", editingIngredient);
    }

    @Override public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs when focus comes back, for example after a dialog closes, to put the camera back
        // into fullscreen.
        if (hasFocus) {
            Fragment fb = getSupportFragmentManager().findFragmentById(R.id.root_layout);
            if (fb != null && fb instanceof CubeFragmentCamera) {
                setSystemUiMode(View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }
    }

    @Override public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Attaching any other fragment, including the options fragment, sets it to false.
        // onCameraOpened and the layout listener in setupLayout read it.
        isCameraShown = fragment instanceof CubeFragmentCamera;
    }

    /**
     * Type 2 is video: filePath holds the thumbnail and videoPath the clip.
     */
    @Override public void onVideoPicked(String thumbPath, String videoPath) {
        // Shows the grid and footer again, because onVideoStarted made them invisible while
        // recording.
        gridIngsParent.setVisibility(View.VISIBLE);
        footerParent.setVisibility(View.VISIBLE);
        CubeViewIng ing = new CubeViewIng();
        ing.filePath = thumbPath;
        ing.videoPath = videoPath;
        // onSaveOptions maps type 2 to kind video; type 1 becomes carousel, 3 audio and 4 text.
        ing.type = 2;
        ingredients.add(ing);
        notifyIngredientAdded();

        // If video is too long, the user has to shorten it
        File v = new File(videoPath);
        // 20971520 bytes is 20 × 1024 × 1024. A 25 MB clip, for example, opens the editor at once
        // with video_is_too_long set.
        if (v.length() > 20971520) {
            openIngredientEditor(ing, ingredients.indexOf(ing), true);
        }
    }

    /**
     * Type 1 maps to kind carousel in onSaveOptions.
     */
    @Override public void onImagePicked(String filePath) {
        CubeViewIng ing = new CubeViewIng();
        ing.filePath = filePath;
        ing.type = 1;
        ingredients.add(ing);
        notifyIngredientAdded();
    }

    /**
     * Adds the same type 3 entry that onAudioPicked adds.
     */
    @Override public void onAudioSelected(String filePath) {
        CubeViewIng ing = new CubeViewIng();
        ing.type = 3;
        ing.filePath = filePath;
        ingredients.add(ing);
        notifyIngredientAdded();
    }

    /**
     * Turns the grid list into the cube's ingredients, fills in the creator and timestamps,
     * records a Creation, saves the cube locally and starts the upload. The receiver registered in
     * onCreate handles the result.
     */
    @Override public void onSaveOptions(Cube updatedCube) {
        // Add ingredients
        for (CubeViewIng ing : ingredients) {
            // The position comes from indexOf on the list being walked, so the list order becomes
            // the ingredient order.
            int position = ingredients.indexOf(ing);
            Ingredient mIng = new Ingredient();
            mIng.isNew = true;

            // A null or empty title or content is left unset on the Ingredient rather than copied
            // over.
            if (!TextUtils.isEmpty(ing.title)) {
                mIng.title = ing.title;
            }
            if (!TextUtils.isEmpty(ing.content)) {
                mIng.text = ing.content;
            }

            mIng.position = position;
            mIng.gap = 1;

            // Types outside 1 to 4 get no kind and no file path.
            switch (ing.type) {
                case 4:
                    mIng.kind = "text";
                    break;
                case 1:
                    mIng.filePath = ing.filePath;
                    mIng.kind = "carousel";
                    break;
                case 2:
                    mIng.videoPath = ing.videoPath;
                    mIng.filePath = ing.filePath;
                    mIng.kind = "video";
                    break;
                case 3:
                    mIng.filePath = ing.filePath;
                    mIng.kind = "audio";
                    break;
            }

            updatedCube.ingredients.add(mIng);
        }

        SharedPreferences s = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
        // 0 when no user id is stored in the preferences.
        updatedCube.creator_user_id = s.getInt("com.tortedex.beqbe.USER_ID", 0);
        // A single Calendar reading supplies every timestamp, so the cube and the creation carry
        // the same time.
        Calendar cal = Calendar.getInstance();
        updatedCube.content_modified_at = cal.getTime();
        updatedCube.updated_at = cal.getTime();

        Creation creation = new Creation();
        creation.name = updatedCube.name;
        creation.creator_user_id = s.getInt("com.tortedex.beqbe.USER_ID", 0);
        creation.updated_at = cal.getTime();
        // Only privacy level 3 counts as public.
        creation.is_public = updatedCube.privacy_level == 3;

        CreationStore.getInstance(this).addCreation(creation);

        // The receiver dismisses this when the CUBE_CREATE result arrives.
        showProgress("");

        cube = updatedCube;

        // Save locally
        CubeStore.getInstance(this).addCube(updatedCube);

        // The cube is stored locally just above, before the upload starts; openCreatedCube adds it
        // once more after the id is known.
        CubeActionsIntentService.startCreateCube(this, updatedCube);
    }

    /**
     * Opens the current cube directly, without waiting for an upload result.
     */
    public void onCreateCube() {
        openCreatedCube();
    }

    // OK of both the leave confirmation and the upload error
    @Override public void onOk() {
        finish();
    }

    /**
     * Restores the grid and footer that openCategoriesFragment hid, then goes back to photo
     * capture.
     */
    @Override public void onCancelOptions() {
        gridIngsParent.setVisibility(View.VISIBLE);
        footerParent.setVisibility(View.VISIBLE);
        switchToFoto();
    }

    @Override public void onAudioPicked(String filePath) {
        CubeViewIng ing = new CubeViewIng();
        ing.type = 3;
        ing.filePath = filePath;
        ingredients.add(ing);
        notifyIngredientAdded();
    }

    @Override public void onTextSaved(String title, String text) {
        CubeViewIng ing = new CubeViewIng();
        ing.type = 4;
        ing.title = title;
        ing.content = text;
        ingredients.add(ing);

        notifyIngredientAdded();
        // Hides the keyboard the text editor left open, using the focused view's window token;
        // with no focused view the step is skipped.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    @Override public void onCloseRequested() {
        NoticeDialog.newInstance(R.string.salir_cubo_title, R.string.salir_cubo_text).show(getSupportFragmentManager(), "CONFIRM");
    }

    @Override public void onPhotoTaken(String filePath) {
        CubeViewIng ing = new CubeViewIng();
        ing.type = 1;
        ing.filePath = filePath;
        ingredients.add(ing);

        notifyIngredientAdded();
    }

    /**
     * While the camera fragment is shown, the photo and video tabs are locked until onVideoStopped
     * unlocks them.
     */
    @Override public void onCameraOpened() {
        // Make sure we can't switch camera settings when shooting
        if (isCameraShown) {
            switchToVideo.setClickable(false);
            switchToFoto.setClickable(false);
        }
    }

    /**
     * INVISIBLE keeps the views' space, unlike GONE, so the layout does not shift during
     * recording; onVideoPicked and onVideoEdited show them again.
     */
    @Override public void onVideoStarted() {
        // Hide everything when recording a video
        footerParent.setVisibility(View.INVISIBLE);
        gridIngsParent.setVisibility(View.INVISIBLE);
    }

    @Override public void onVideoStopped() {
        switchToVideo.setClickable(true);
        switchToFoto.setClickable(true);
    }

    /**
     * Works like onVideoPicked but keeps the title from the editor, and the 20971520-byte check
     * runs on the edited file.
     */
    @Override public void onVideoEdited(String thumbPath, String videoPath, String title) {
        gridIngsParent.setVisibility(View.VISIBLE);
        footerParent.setVisibility(View.VISIBLE);
        CubeViewIng ing = new CubeViewIng();
        ing.title = title;
        ing.filePath = thumbPath;
        ing.videoPath = videoPath;
        ing.type = 2;
        ingredients.add(ing);

        notifyIngredientAdded();

        // If video is too long, the user has to shorten it
        File v = new File(videoPath);
        if (v.length() > 20971520) {
            openIngredientEditor(ing, ingredients.indexOf(ing), true);
        }
    }

    @Override public void onOrientationChanged(int orientation) {
        // Until the footer has been measured, rotation would work with zero sizes, so the call is
        // ignored and menuState stays as it was.
        if (footerParent.getMeasuredHeight() <= 0 || footerParent.getMeasuredHeight() <= 0) { return; }

        // A value other than 0, 1 or 2 still changes menuState but moves nothing.
        menuState = orientation;
        switch (orientation) {
            case 2:
                applyOrientation(2);
                break;
            case 1:
                applyOrientation(1);
                break;
            case 0:
                resetOrientation();
                break;
        }
    }

    /**
     * Of the gesture callbacks, only onFling acts; the others report the event as not handled.
     */
    @Override public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override public void onShowPress(MotionEvent motionEvent) {
    }

    @Override public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override public void onLongPress(MotionEvent motionEvent) {
    }

    /**
     * A swipe longer than 6 px at over 100 px/s opens or closes the grid. In state 0 a rightward
     * swipe opens and a leftward one closes; in state 1 downward opens; in state 2 upward opens.
     * For example, in state 0 a swipe from x 50 to x 300 at 800 px/s opens a closed grid.
     */
    @Override public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        try {
            switch (menuState) {
                case 0:
                    if (event1.getX() - event2.getX() > 6 && Math.abs(velocityX) > 100) {
                        // Right to left swipe
                        if (isLeftMenuOpen) {
                            toggleMenu();
                        }
                    } else if (event2.getX() - event1.getX() > 6 && Math.abs(velocityX) > 100) {
                        // Left to right swipe
                        if (!isLeftMenuOpen) {
                            toggleMenu();
                        }
                    }
                    break;
                case 1:
                    if (event1.getY() - event2.getY() > 6 && Math.abs(velocityY) > 100) {
                        if (isLeftMenuOpen) {
                            toggleMenu();
                        }
                    } else if (event2.getY() - event1.getY() > 6 && Math.abs(velocityY) > 100) {
                        if (!isLeftMenuOpen) {
                            toggleMenu();
                        }
                    }
                    break;
                case 2:
                    if (event1.getY() - event2.getY() > 6 && Math.abs(velocityY) > 100) {
                        if (!isLeftMenuOpen) {
                            toggleMenu();
                        }
                    } else if (event2.getY() - event1.getY() > 6 && Math.abs(velocityY) > 100) { if (isLeftMenuOpen) {
                            toggleMenu();
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            // Ignored
        }

        // Any exception is swallowed, and the fling is reported as handled either way.
        return true;
    }

    @Override public void onDeleteCube() {
    }

    /**
     * Touches that no view consumes reach this method and go to the gesture detector, which calls
     * onFling.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override public void onIngClick(CubeViewIng ing, int position) {
        openIngredientEditor(ing, position, false);
    }

    /**
     * 10017 is the request code used by openIngredientEditor; a cancelled result changes nothing.
     * Both branches rely on the editingIndex set when the editor opened.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 10017 && resultCode == Activity.RESULT_OK) {
            // Ingredient deleted
            if (data.hasExtra("del_ing")) {
                // Remove from list
                ingredients.remove(editingIndex);
                // The list and the adapter drop the same index, which keeps them aligned.
                ingredientsAdapter.removeIngredientAt(editingIndex);
                return;
            }

            // Save changes
            if (data.hasExtra("title")) {
                // Only the extras that are present overwrite fields, so an editor that returns
                // just a title keeps the old file paths.
                editingIngredient.title = data.getStringExtra("title");
            }

            if (data.hasExtra("content")) {
                editingIngredient.content = data.getStringExtra("content");
            }

            if (data.hasExtra("filePath")) {
                editingIngredient.filePath = data.getStringExtra("filePath");
            }

            if (data.hasExtra("videoPath")) {
                editingIngredient.videoPath = data.getStringExtra("videoPath");
            }

            // Builds a new list that holds editingIngredient wherever an element's indexOf equals
            // editingIndex, then refills the same list object rather than assigning a new one.
            CubeViewIngs updatedIngredients = new CubeViewIngs();
            for (CubeViewIng i : ingredients) {
                if (editingIndex == ingredients.indexOf(i)) {
                    updatedIngredients.add(editingIngredient);
                } else {
                    updatedIngredients.add(i);
                }
            }
            ingredients.clear();
            ingredients.addAll(updatedIngredients);
            ingredientsAdapter.updateIngredientAt(editingIndex);
        }
    }

    /**
     * This method and replaceFragment both put fragments into root_layout under the tag
     * cameraFrag, whatever their type; add is used only during first setup from the intent.
     */
    private void addFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.root_layout, fragment, "cameraFrag");
        transaction.commit();
    }

    /**
     * Posted through runOnUiThread, so it runs on the UI thread whichever thread the callback came
     * from. It opens the grid if closed, shows a toast and lets the adapter show the entry at the
     * new list size.
     */
    private void notifyIngredientAdded() {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (!isLeftMenuOpen) {
                    toggleMenu();
                }

                Toast.makeText(CubeFragmentActivity.this, R.string.exito_ingrediente_anadido, Toast.LENGTH_SHORT).show();

                ingredientsAdapter.showNewIngredient(ingredients.size());
            }
        });
    }

    /**
     * The extras choose the first screen: open_camera (together with isVideo), open_audio or
     * open_text. Extras with none of these set add no fragment, while no extras at all opens the
     * photo camera.
     */
    private void setupFromIntent() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.getBoolean("open_camera", false)) {
                // Always open in full screen
                switchToVideo.setClickable(false);
                switchToFoto.setClickable(false);
                setSystemUiMode(View.SYSTEM_UI_FLAG_FULLSCREEN);

                // Only this path sets isVideoMode; restoreState reads it.
                isVideoMode = bundle.getBoolean("isVideo", false);

                cameraFragment = CubeFragmentCamera.newInstance(isVideoMode, false);
                addFragment(cameraFragment);

                if (isVideoMode) {
                    showVideoTabs();
                }
            } else if (bundle.getBoolean("open_audio", false)) {
                audioFragment = CubeFragmentAudio.newInstance(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getTheme()));
                addFragment(audioFragment);

                showAudioTabs();
            } else if (bundle.getBoolean("open_text", false)) {
                textFragment = CubeFragmentText.newInstance("", "");
                addFragment(textFragment);

                showTextTabs();
            }
        } else {
            // Default to camera
            setSystemUiMode(View.SYSTEM_UI_FLAG_FULLSCREEN);
            cameraFragment = CubeFragmentCamera.newInstance(false, false);
            addFragment(cameraFragment);
        }
    }

    /**
     * Sizes the grid to quarterScreenSize, hides it with a negative left margin of the same width,
     * and attaches the adapter and the touch helper. On a 1080-wide portrait screen the grid is
     * 270 px wide and starts at leftMargin -270.
     */
    private void setupLayout() {
        RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
        l.width = quarterScreenSize;

        // The item size is the grid width less 2 dp.
        ingredientsAdapter = new CubeIngAdapter(ingredients, l.width - MediaUtils.dpToPx(2.0), this);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        layoutManager.setMeasuredDimension(quarterScreenSize, screenHeight);

        FrameLayout.LayoutParams rl = (FrameLayout.LayoutParams) gridIngsParent.getLayoutParams();
        rl.leftMargin = l.width * -1;

        recyclerView.setAdapter(ingredientsAdapter);

        // Item touch gestures go to ReorderTouchCallback, which is given the adapter.
        ReorderTouchCallback callback = new ReorderTouchCallback(ingredientsAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // The footer and button sizes are known only after layout. This listener removes itself on
        // the first pass, then stores the footer size, pads the list, refreshes the camera
        // orientation and sets the button margin.
        footerParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                footerParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                footerHeight = footerParent.getMeasuredHeight();
                footerWidth = footerParent.getMeasuredWidth();

                int myheight = footerParent.getHeight() + acceptCubeBtn.getHeight();
                recyclerView.setPadding(0, 0, 0, myheight);

                if (cameraFragment != null) {
                    cameraFragment.refreshOrientation();
                }
                updateAcceptButtonMargin(!isCameraShown);
            }
        });
    }

    /**
     * Records which item is being edited so onActivityResult can write the changes back, then
     * opens EditIngredientActivity with request code 10017.
     */
    private void openIngredientEditor(CubeViewIng ing, int position, boolean isVideoTooLong) {
        setSystemUiMode(View.SYSTEM_UI_FLAG_VISIBLE);
        editingIngredient = ing;
        editingIndex = position;

        Intent intent = new Intent(CubeFragmentActivity.this, EditIngredientActivity.class);
        intent.putExtra("ingredient", ing);

        if (isVideoTooLong) {
            intent.putExtra("video_is_too_long", true);
        }

        startActivityForResult(intent, 10017);
    }

    /**
     * Which direction runs depends on isLeftMenuOpen before the slide starts; animateGrid flips
     * the flag when the slide ends.
     */
    private void slideGridInvertedLandscape() {
        // Moves the ingredient grid in or out in inverted landscape
        if (isLeftMenuOpen) {
            animateGrid(screenHeight - quarterScreenSize, screenHeight, translationProperty);
        } else {
            animateGrid(screenHeight, screenHeight - quarterScreenSize, translationProperty);
        }
    }

    /**
     * Portrait slides along X between 0 when closed and quarterScreenSize when open, which cancels
     * the negative left margin from setupLayout; that is 270 px on a 1080-wide screen.
     */
    private void slideGridPortrait() {
        // Moves the ingredient grid in or out in portrait
        if (isLeftMenuOpen) {
            animateGrid(quarterScreenSize, 0, translationProperty);
        } else {
            animateGrid(0, quarterScreenSize, translationProperty);
        }
    }

    /**
     * Opening runs on translationY from -quarterScreenSize up to 0, matching the start values that
     * applyGridOrientation sets for state 1.
     */
    private void slideGridLandscape() {
        // Moves the ingredient grid in or out in landscape
        if (isLeftMenuOpen) {
            animateGrid(0, -quarterScreenSize, translationProperty);
        } else {
            animateGrid(-quarterScreenSize, 0, translationProperty);
        }
    }

    /**
     * commit is asynchronous, so the new fragment is not yet attached when this method returns.
     */
    private void replaceFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.root_layout, fragment, "cameraFrag");
        transaction.commit();
    }

    /**
     * Picks up whichever fragment the manager restored in root_layout, keeps a reference to it and
     * shows its tabs. It then reopens the grid without animation and refills the list from the
     * saved ingredients.
     */
    private void restoreState(Bundle savedInstanceState) {
        // Show correct UI
        Fragment fb = getSupportFragmentManager().findFragmentById(R.id.root_layout);
        if (fb instanceof CubeFragmentCamera) {
            switchToVideo.setClickable(false);
            switchToFoto.setClickable(false);
            setSystemUiMode(View.SYSTEM_UI_FLAG_FULLSCREEN);

            if (cameraFragment == null) {
                cameraFragment = (CubeFragmentCamera) getSupportFragmentManager().findFragmentById(R.id.root_layout);
            }

            if (isVideoMode) {
                showVideoTabs();
            }
        } else if (fb instanceof CubeFragmentAudio) {
            if (audioFragment == null) {
                audioFragment = (CubeFragmentAudio) getSupportFragmentManager().findFragmentById(R.id.root_layout);
            }

            showAudioTabs();
        } else if (fb instanceof CubeFragmentText) {
            if (textFragment == null) {
                textFragment = (CubeFragmentText) getSupportFragmentManager().findFragmentById(R.id.root_layout);
            }

            showTextTabs();
        }

        // Show ingredient grid if necessary
        if (isLeftMenuOpen) {
            FrameLayout.LayoutParams l = (FrameLayout.LayoutParams) gridIngsParent.getLayoutParams();
            // A zero margin puts the grid on screen at once instead of sliding it in.
            l.leftMargin = 0;
        }

        // Get ingredients
        if (ingredients.isEmpty()) {
            // This runs only while the list is still empty, so entries are not added twice.
            ArrayList<CubeViewIng> submitIngredients = (ArrayList<CubeViewIng>) savedInstanceState.getSerializable("ingredients");
            if (submitIngredients != null) {
                ingredients.addAll(submitIngredients);
                ingredientsAdapter.refreshIngredients();
            }
        }
    }

    /**
     * Each show*Tabs method hides the tab of the current mode and one separator; photo mode uses
     * the same pattern inline in switchToFoto.
     */
    private void showAudioTabs() {
        firstSeparator.setVisibility(View.VISIBLE);
        secondSeparator.setVisibility(View.GONE);
        thirdSeparator.setVisibility(View.VISIBLE);
        switchToFoto.setVisibility(View.VISIBLE);
        switchToVideo.setVisibility(View.VISIBLE);
        switchToAudio.setVisibility(View.GONE);
        switchToText.setVisibility(View.VISIBLE);
    }

    private void showTextTabs() {
        firstSeparator.setVisibility(View.VISIBLE);
        secondSeparator.setVisibility(View.VISIBLE);
        thirdSeparator.setVisibility(View.GONE);
        switchToFoto.setVisibility(View.VISIBLE);
        switchToVideo.setVisibility(View.VISIBLE);
        switchToText.setVisibility(View.GONE);
        switchToAudio.setVisibility(View.VISIBLE);
    }

    private void showVideoTabs() {
        firstSeparator.setVisibility(View.GONE);
        secondSeparator.setVisibility(View.VISIBLE);
        thirdSeparator.setVisibility(View.VISIBLE);
        switchToFoto.setVisibility(View.VISIBLE);
        switchToVideo.setVisibility(View.GONE);
        switchToAudio.setVisibility(View.VISIBLE);
        switchToText.setVisibility(View.VISIBLE);
    }

    /**
     * Rotates the footer around a chosen pivot, then translates it so it lies along a screen edge.
     * State 0 restores the measured size and clears rotation and offsets.
     */
    private void applyFooterOrientation(int menuState) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) footerParent.getLayoutParams();

        switch (menuState) {
            case 0:
                footerParent.setRotation(0);
                footerParent.setPivotX(0);
                footerParent.setPivotY(0);
                params.width = footerWidth;
                params.height = footerHeight;
                footerParent.setTranslationX(0);
                footerParent.setTranslationY(0);
                break;
            case 1:
                footerParent.setRotation(90);
                footerParent.setPivotX(0);
                footerParent.setPivotY(footerHeight);
                // In state 1 the footer turns 90 degrees about its bottom-left corner, spans the
                // screen height and is lifted by screenHeight, which is 1920 px on a 1080 × 1920
                // screen.
                params.width = screenHeight;

                footerParent.setTranslationY(-screenHeight);
                footerParent.setTranslationX(0);
                break;
            case 2:
                footerParent.setRotation(-90);
                footerParent.setPivotX(0);
                footerParent.setPivotY(0);
                params.width = screenHeight;

                // With a footer 150 px tall on a 1080 × 1920 screen, state 2 turns it -90 degrees
                // about its top-left corner, then shifts it 150 px down and 1080 - 150 = 930 px
                // right.
                footerParent.setTranslationY(footerHeight);
                footerParent.setTranslationX(screenWidth - footerHeight);
                break;
        }

        footerParent.setLayoutParams(params);
    }

    /**
     * Besides rotating the grid, it chooses the property animateGrid will use and places the grid
     * at its open or closed spot for the new state, so later slides start from where the grid
     * sits.
     */
    private void applyGridOrientation(int menuState) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) gridIngsParent.getLayoutParams();

        switch (menuState) {
            case 0:
                translationProperty = "translationX";
                gridIngsParent.setRotation(0);
                gridIngsParent.setPivotX(0);
                gridIngsParent.setPivotY(0);
                params.height = screenHeight;

                if (!isLeftMenuOpen) {
                    gridIngsParent.setTranslationX(0);
                } else {
                    // In portrait the open position is quarterScreenSize along X, the end point of
                    // slideGridPortrait.
                    gridIngsParent.setTranslationX(quarterScreenSize);
                }

                gridIngsParent.setTranslationY(0);
                break;
            case 1:
                translationProperty = "translationY";
                gridIngsParent.setRotation(90);
                gridIngsParent.setPivotX(0);
                gridIngsParent.setPivotY(0);
                params.height = screenWidth;

                // On a 1080 × 1920 screen this is 1080 + 270 = 1350 px along X.
                gridIngsParent.setTranslationX(screenWidth + quarterScreenSize);
                if (!isLeftMenuOpen) {
                    // Closed is -quarterScreenSize and open is 0, the same values slideGridLandscape
                    // animates between.
                    gridIngsParent.setTranslationY(-quarterScreenSize);
                } else {
                    gridIngsParent.setTranslationY(0);
                }

                break;
            case 2:
                translationProperty = "translationY";
                gridIngsParent.setRotation(-90);
                gridIngsParent.setPivotX(quarterScreenSize);
                gridIngsParent.setPivotY(0);
                params.height = screenWidth;

                gridIngsParent.setTranslationX(0);

                if (!isLeftMenuOpen) {
                    // Closed at screenHeight, open at screenHeight - quarterScreenSize (1920 - 270
                    // = 1650 on a 1080 × 1920 screen), as in slideGridInvertedLandscape.
                    gridIngsParent.setTranslationY(screenHeight);
                } else {
                    gridIngsParent.setTranslationY(screenHeight - quarterScreenSize);
                }
                break;
        }

        gridIngsParent.setLayoutParams(params);
    }

    /**
     * Called with false for the camera modes and true for audio and text; the action bar height
     * comes from MediaUtils.
     */
    private void updateAcceptButtonMargin(boolean isShowing) {
        // When the action bar is shown, the button is raised above it
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) acceptCubeBtn.getLayoutParams();
        if (!isShowing) {
            params.bottomMargin = footerHeight;
        } else {
            params.bottomMargin = footerHeight + MediaUtils.getActionBarHeight(CubeFragmentActivity.this);
        }
    }

    /**
     * Rotates the footer first, then the grid; onOrientationChanged has already set menuState.
     */
    private void applyOrientation(int orientation) {
        applyFooterOrientation(orientation);
        applyGridOrientation(orientation);
    }

    /**
     * Unlike applyOrientation, this also resets menuState, because switchToText and switchToAudio
     * call it outside onOrientationChanged.
     */
    private void resetOrientation() {
        menuState = 0;
        applyFooterOrientation(0);
        applyGridOrientation(0);
    }

    /**
     * Animates from the from value to the to value over 500 ms. isLeftMenuOpen flips only when the
     * animation ends, which also happens after a cancel, since Animator calls onAnimationEnd after
     * onAnimationCancel.
     */
    private void animateGrid(float from, float to, String translationType) {
        ObjectAnimator animation = ObjectAnimator.ofFloat(gridIngsParent, translationType, from, to);
        animation.setDuration(500);
        animation.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {
            }

            @Override public void onAnimationEnd(Animator animation) {
                isLeftMenuOpen = !isLeftMenuOpen;
            }

            @Override public void onAnimationCancel(Animator animation) {
            }

            @Override public void onAnimationRepeat(Animator animation) {
            }
        });
        animation.start();
    }

    /**
     * Uses the shorter side, so the grid width is the same in either orientation: 1080 × 1920 and
     * 1920 × 1080 both give 270.
     */
    private void measureScreen() {
        // Get screen dimensions in pixels
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        screenWidth = size.x;
        screenHeight = size.y;

        if (screenHeight > screenWidth) {
            // Portrait layout
            quarterScreenSize = screenWidth / 4;
        } else {
            quarterScreenSize = screenHeight / 4;
        }
    }

    /**
     * Stores the cube with its server id, opens it in CubeActivityWebView marked as mine and just
     * created, and closes this screen.
     */
    private void openCreatedCube() {
        CubeStore.getInstance(this).addCube(cube);
        Intent goToCube = new Intent(CubeFragmentActivity.this, CubeActivityWebView.class);
        goToCube.putExtra("com.tortedex.beqbe.CUBE_ID", cube.id);
        goToCube.putExtra("com.tortedex.beqbe.CUBE", cube);
        goToCube.putExtra("com.tortedex.beqbe.IS_MINE", true);
        goToCube.putExtra("is_just_created", true);
        startActivity(goToCube);
        CubeFragmentActivity.this.finish();
    }

    /**
     * The state picks the slide method, and each slide method decides between open and close from
     * isLeftMenuOpen.
     */
    void toggleMenu() {
        switch (menuState) {
            case 0:
                slideGridPortrait();
                break;
            case 1:
                slideGridLandscape();
                break;
            case 2:
                slideGridInvertedLandscape();
                break;
        }
    }
}
