/*
 * Edits a cube's name, description, thumbnail and ordered ingredients. onCreate loads the cube and
 * builds a list with a header row first. EditCubeIngredientsAdapter shows that list and reports
 * deletions, edits, reorders and thumbnail picks back through the IngredientListener methods.
 * Additions and edits run in child activities started for a result. selectedIngredient and
 * ingredientPosition remember which row was opened, and onActivityResult merges the returned data
 * into the adapter. saveEditedCube renumbers positions, hands the cube and the removed ingredients
 * to CubeActionsIntentService, updates CubeStore and CreationStore, and opens the cube view.
 */
package com.tortedex.beqbe.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.tortedex.beqbe.adapters.EditCubeIngredientsAdapter;
import com.tortedex.beqbe.controllers.CreationStore;
import com.tortedex.beqbe.controllers.CubeStore;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.listeners.ReorderTouchCallback;
import com.tortedex.beqbe.model.Asset;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.CubeViewIng;
import com.tortedex.beqbe.model.Gallery;
import com.tortedex.beqbe.model.Ingredient;
import com.tortedex.beqbe.services.CubeActionsIntentService;
import com.tortedex.beqbe.utils.MediaTypes;
import com.tortedex.beqbe.utils.MediaUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class EditCubeActivity extends ProgressDialogActivity implements EditCubeIngredientsAdapter.IngredientListener {

    /**
     * Registered in onResume and unregistered in onPause. It only reacts to ING_UPLOADED.
     */
    private BroadcastReceiver updateReceiver;

    /**
     * Starts as an empty Cube. It keeps that value when the launching intent has no extras or a
     * CUBE_ID of 0.
     */
    private Cube cube = new Cube();
    @BindView(R.id.list_cube_ingredients) RecyclerView recyclerView;

    private EditCubeIngredientsAdapter adapter;
    /**
     * Filled by buildIngredientList. When the cube is non-null, cube.ingredients is set to this
     * same list object, so the header added at index 0 is in both.
     */
    final ArrayList<Ingredient> ingredients = new ArrayList<>();
    /**
     * Rows deleted in this session. saveEditedCube sends them to the service along with the cube.
     */
    final ArrayList<Ingredient> removedIngredients = new ArrayList<>();
    /**
     * Set by onOrderChanged after any drag. From then on, saveEditedCube flags every row with
     * update_position.
     */
    private boolean positionsChanged = false;
    /**
     * Set together with ingredientPosition just before an editor is launched, and read when its
     * result returns in onActivityResult.
     */
    private Ingredient selectedIngredient;
    private int ingredientPosition;
    /**
     * The first file of the gallery last opened for editing. It is put back on a carousel row when
     * the editor returns a new filePath.
     */
    private Asset galleryAsset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_cube);
        ButterKnife.bind(this);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            int myCubeId = bundle.getInt("com.tortedex.beqbe.CUBE_ID", 0);
            if (myCubeId != 0)
            this.cube = CubeStore.getInstance(this).findCube(myCubeId);
            // The serialized cube is read only when the store lookup produced null. With an id of
            // 0 the field keeps the empty Cube, so the extra is ignored.
            if (this.cube == null && bundle.getSerializable("com.tortedex.beqbe.CUBE") != null)
                this.cube = (Cube) bundle.getSerializable("com.tortedex.beqbe.CUBE");
        }

        buildIngredientList();

        SharedPreferences preferences = getSharedPreferences("MyApp_Settings", MODE_PRIVATE);
        // Defaults to 0 when no profile id is stored, and is passed to the adapter as is.
        int profileId = preferences.getInt("com.tortedex.beqbe.PROFILE_ID", 0);

        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Each thumbnail is a third of the screen width minus 7.5 dp in pixels. On a
        // 1080-pixel-wide screen that is 360 minus dpToPx(7.5).
        int width = (size.x / 3) - MediaUtils.dpToPx(7.5);

        adapter = new EditCubeIngredientsAdapter(this.cube, this, width, profileId);

        ReorderTouchCallback callback = new ReorderTouchCallback(adapter);
        // Attaches a ReorderTouchCallback built on the adapter to the list, which is how rows get
        // reordered.
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(recyclerView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        updateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                dismissProgress();
                if ("com.tortedex.beqbe.services.action.ING_UPLOADED".equals(intent.getAction())) {
                    boolean error = intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false);
                    if (!error) {
                        Cube cube = (Cube) intent.getSerializableExtra("com.tortedex.beqbe.CUBE");
                        if (cube != null) {
                            // The adapter's rows are replaced only when the uploaded list is
                            // unequal by List.equals. The field and CubeStore always take the
                            // broadcast cube.
                            if (!cube.ingredients.equals(EditCubeActivity.this.cube.ingredients)) {
                                EditCubeActivity.this.adapter.replaceIngredients(cube.ingredients);
                            }
                            EditCubeActivity.this.cube = cube;
                            CubeStore.getInstance(EditCubeActivity.this).updateCube(EditCubeActivity.this.cube);
                        }
                    }
                }
            }
        };
    }

    private void buildIngredientList() {
        // The header row carries the cube's name, description and thumbnail so the adapter can
        // show them as its first row.
        Ingredient header = new Ingredient();
        header.kind = "header";
        if (this.cube != null) {
                if (!TextUtils.isEmpty(this.cube.name)) {
                header.title = this.cube.name;
            }
            if (!TextUtils.isEmpty(this.cube.description)) {
                header.text = this.cube.description;
            }
            if (this.cube.thumbnail != null) {
                header.asset = this.cube.thumbnail;
            }

            if (this.cube.ingredients.size() > 0) {
                // The loop runs over a copy, and copy.indexOf finds the matching slot in the
                // original list. indexOf uses equals, so two equal ingredients both resolve to the
                // first one's slot.
                ArrayList<Ingredient> copy = new ArrayList<>(this.cube.ingredients);
                for (Ingredient ingredient: copy) {
                    if ("subtitle".equals(ingredient.kind) ||
                            "header".equals(ingredient.kind)) {
                        continue;
                    }
                    // Rows already stored are marked as not new, and their current position is
                    // kept in positionOld.
                    this.cube.ingredients.get(copy.indexOf(ingredient)).isNew = false;
                    this.cube.ingredients.get(copy.indexOf(ingredient)).positionOld = ingredient.position;
                    // For a stored .mp4 video, the video path moves to videoPath. filePath then
                    // points at a MINI_KIND thumbnail saved in the files directory as the current
                    // milliseconds plus .jpg.
                    if (MediaTypes.videoType.equals(ingredient.kind) && !TextUtils.isEmpty(ingredient.filePath) && ingredient.filePath.endsWith(".mp4")) {
                        this.cube.ingredients.get(copy.indexOf(ingredient)).videoPath = ingredient.filePath;
                        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(ingredient.filePath, MediaStore.Video.Thumbnails.MINI_KIND);
                        File file = MediaUtils.saveBitmap(thumb, getFilesDir().getPath() + File.separator + System.currentTimeMillis() + ".jpg");
                        this.cube.ingredients.get(copy.indexOf(ingredient)).filePath = file.getPath();
                    }
                    this.ingredients.add(this.cube.ingredients.get(copy.indexOf(ingredient)));
                }
            }
            // From here on the cube and the activity share one list, holding only the non-header,
            // non-subtitle rows.
            this.cube.ingredients = this.ingredients;
        }
        // With a null cube, the list holds just this empty header.
        this.ingredients.add(0, header);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter("com.tortedex.beqbe.services.action.ING_UPLOADED");

        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, intentFilter);
    }

    @OnClick
    void switchToAudio() {
        // The codes passed here match the CubeViewIng.type values used below: 1 gallery/photo, 2
        // video, 3 audio and 4 text. Code 5 opens the cube options.
        launchAddIngredient(3);
    }

    @OnClick
    void switchToText() {
        launchAddIngredient(4);
    }

    @OnClick
    void showCubeOptions() {
        launchAddIngredient(5);
    }

    @OnClick
    void switchToFoto() {
        launchAddIngredient(1);
    }

    @OnClick
    void switchToVideo() {
        launchAddIngredient(2);
    }

    private void launchAddIngredient(int ingredientType) {
        Intent intent = new Intent(this, AddIngredientActivity.class);
        intent.putExtra("ing_type", ingredientType);
        // Only the options screen gets the cube. Every result from AddIngredientActivity comes
        // back under request code 7777.
        if (ingredientType == 5) {
            intent.putExtra("com.tortedex.beqbe.CUBE", cube);
        }
        startActivityForResult(intent, 7777);
    }

    /**
     * Copies the content behind the URI into the app's files directory under a random UUID name
     * with the source's extension. An IOException goes to the caller, which falls back to the URI
     * path.
     */
    private File copyUriToFile(Uri uri) throws IOException {
        InputStream is = this.getContentResolver().openInputStream(uri);
        String name = UUID.randomUUID().toString() + "." + MediaUtils.getFileExtension(this, uri);
        File file = new File(this.getFilesDir(), name);
        file.createNewFile();
        MediaUtils.copyStreamToFile(is, file);
        return file;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are merged. A result code of 1116 from any child opens the
        // creations screen instead.
        if(resultCode==RESULT_OK) {
            if (requestCode == 7777) {
                if (data.hasExtra("new_ingredient")) {
                    Ingredient newIngredient = (Ingredient) data.getSerializableExtra("new_ingredient");
                    if (newIngredient == null)
                        return;

                    // A new ingredient takes the gap of the last row shown. With only the header
                    // present, that is the header's gap.
                    newIngredient.gap = adapter.getIngredients().get(adapter.getIngredients().size() - 1).gap;
                    // The row is added to both the local list and the adapter. The scroll target
                    // is the last index of the local list.
                    this.ingredients.add(newIngredient);
                    adapter.addIngredient(newIngredient);
                    recyclerView.scrollToPosition(this.ingredients.size() - 1);
                } else if (data.hasExtra("update_cube")) {
                    // Takes the cube from the options screen. The local non-title, non-subtitle,
                    // non-header rows are renumbered from 1 and flagged for update. For example,
                    // [header, A, B] becomes A at 1 and B at 2, with the header dropped. That list
                    // then replaces both cube.ingredients and ingredients.
                    this.cube = (Cube) data.getSerializableExtra("com.tortedex.beqbe.CUBE");
                    ArrayList<Ingredient> updatedIngredients = new ArrayList<>();
                    int pos = 1;
                    for (Ingredient ingredient: ingredients) {
                        if ("title".equals(ingredient.kind) ||
                            "subtitle".equals(ingredient.kind) ||
                            "header".equals(ingredient.kind)) {
                            continue;
                        }
                        ingredient.update = true;
                        ingredient.position = pos;
                        updatedIngredients.add(ingredient);
                        pos++;
                    }
                    cube.ingredients.clear();
                    cube.ingredients.addAll(updatedIngredients);
                    ingredients.clear();
                    ingredients.addAll(updatedIngredients);
                }
                return;
            } else if (requestCode == 6666) {
                // The thumbnail picker returns either a content URI, which is copied into private
                // storage, or an "image_path" extra. If the copy fails, the raw URI path is used
                // instead.
                Uri uri = data.getData();
                String file;
                if (uri != null) {
                    try {
                        file = copyUriToFile(uri).getPath();
                    } catch (IOException e) {
                        e.printStackTrace();
                        file = uri.getPath();
                    }
                }
                else
                    file = data.getStringExtra("image_path");
                Asset asset = new Asset();
                asset.filePath = file;
                cube.thumbnail = asset;
                adapter.setHeaderFilePath(file);
                return;
            }
            // any other request code is the ingredient type passed to the ingredient editor
            if(data.hasExtra("del_ing") && data.getBooleanExtra("del_ing", false)){
                removedIngredients.add(selectedIngredient);
                adapter.removeIngredient(selectedIngredient, ingredientPosition);
                return;
            }
            if(data.hasExtra("title")) {
                // A new title sets updateTitle, so the row is flagged as having a changed title.
                selectedIngredient.updateTitle = true;
                selectedIngredient.title = data.getStringExtra("title");
            }
            if(data.hasExtra("content")) {
                selectedIngredient.text = data.getStringExtra("content");
            }
            if(data.hasExtra("filePath")) {
                if ("carousel".equals(selectedIngredient.kind)) {
                    selectedIngredient.asset = galleryAsset;
                }
                // For media rows, text holds the remote reference that editRemoteIngredientImage
                // downloads from. Clearing it leaves the new local filePath as the row's only
                // source.
                selectedIngredient.text = "";
                selectedIngredient.filePath = data.getStringExtra("filePath");
                selectedIngredient.updateMedia = true;
            }
            if(data.hasExtra("videoPath")) {
                selectedIngredient.videoPath = data.getStringExtra("videoPath");
                // filePath is read again here, so it becomes null when the editor sent videoPath
                // without filePath.
                selectedIngredient.filePath = data.getStringExtra("filePath");
                selectedIngredient.text = "";
                selectedIngredient.updateMedia = true;
            }
            selectedIngredient.update = true;
            ArrayList<Ingredient> updatedIngredients = new ArrayList<>();
            // Builds a new list from the adapter's current one (its drags, deletions and
            // additions) with the edited ingredient at ingredientPosition, then hands it to the
            // adapter.
            for (Ingredient ingredient: adapter.getIngredients()) {
                // indexOf matches by equals, so if an earlier row equals another, only the first
                // matching index can be replaced. With ingredientPosition 2, the third row is
                // swapped for selectedIngredient.
                if (ingredientPosition == adapter.getIngredients().indexOf(ingredient)) {
                    updatedIngredients.add(selectedIngredient);
                } else {
                    updatedIngredients.add(ingredient);
                }
            }
            adapter.replaceIngredients(updatedIngredients);
        } else if (resultCode == 1116) {
            openCreations();
        }
    }

    private void openCreations() {
        // Opens the viewer's own profile with go_to_creations set, and closes the editor.
        Intent intent = new Intent(this, ProfileActivityMain.class);
        intent.putExtra("com.tortedex.beqbe.IS_MINE", true);
        intent.putExtra("go_to_creations", true);
        startActivity(intent);
        finish();
    }

    @OnClick
    void cancelCubeEdition() {
        finish();
    }

    @OnClick
    void saveEditedCube() {

        // An empty title or description from the adapter leaves the cube's current value in place.
        String cubeTitle = adapter.getTitle();
        String cubeDesc = adapter.getSubtitle();

        if (!TextUtils.isEmpty(cubeTitle) && !cubeTitle.equals(cube.name))
            cube.name = cubeTitle;

        if (!TextUtils.isEmpty(cubeDesc) && !cubeDesc.equals(cube.description))
            cube.description = cubeDesc;

        // The keyboard is hidden using the focused field's window token, if a field has focus.
        EditText editText = adapter.getFocusedEditText();
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        final List<Ingredient> updatedIngredients = new ArrayList<>();
        // Positions restart at 0 whenever the gap changes from the previous row. For example, gaps
        // 0,0,1,1,1,0 get positions 0,1,0,1,2,0. lastGap starts at -1, so the first row starts a
        // run at 0 unless its own gap is -1. Title and subtitle rows are dropped, and the header
        // is kept without a position.
        int currentPosition = 0, lastGap = -1;
        for (Ingredient ingredient : adapter.getIngredients()) {
            if ("title".equals(ingredient.kind) || "subtitle".equals(ingredient.kind))
               continue;
            else if ("header".equals(ingredient.kind)) {
                updatedIngredients.add(ingredient);
                continue;
            }
            int gap = ingredient.gap;
            if (gap != lastGap) {
                currentPosition = 0;
                lastGap = gap;
            } else {
                currentPosition++;
            }
            ingredient.position = currentPosition;
            if (positionsChanged)
                ingredient.update_position = true;

            updatedIngredients.add(ingredient);
        }
        // updatedIngredients is a separate list holding the rows, so clearing cube.ingredients
        // first does not lose them.
        cube.ingredients.clear();
        cube.ingredients.addAll(updatedIngredients);

        // The upload runs in the background, which the toast tells the user. The local stores are
        // updated right away with the renumbered cube.
        CubeActionsIntentService.updateCube(this, cube, removedIngredients);
        Toast.makeText(getBaseContext(), R.string.aviso_procesado_segundo_plano, Toast.LENGTH_LONG).show();

        CreationStore.getInstance(this).updateCreation(cube);
        CubeStore.getInstance(this).updateCube(cube);

        Intent intent = new Intent(this, CubeActivityWebView.class);
        intent.putExtra("com.tortedex.beqbe.CUBE_ID", cube.id);
        intent.putExtra("com.tortedex.beqbe.CUBE", cube);
        intent.putExtra("com.tortedex.beqbe.IS_MINE", true);
        intent.putExtra("is_just_created", true);
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing CubeActivityWebView forward instead of
        // stacking a new one. It is told the cube is the viewer's own and just saved.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    private void launchIngredientEditor(CubeViewIng ingredient) {
        Intent editCubeIngredientIntent = new Intent(this, EditIngredientActivity.class);
        editCubeIngredientIntent.putExtra("ingredient", ingredient);
        // The request code is the CubeViewIng type, 1 to 4. This is why onActivityResult treats
        // any code other than 7777 and 6666 as an editor result.
        startActivityForResult(editCubeIngredientIntent, ingredient.type);
    }

    @Override
    public void deleteLocal(Ingredient ingredient, int position) {
        // Looks the ingredient up in the cube CubeStore holds, leaving the list shown as it is. Only
        // an ingredient with a matching hashCode and a non-zero id there can be deleted; it takes
        // that id. Otherwise the user is told it is not modifiable.
        Cube storedCube = CubeStore.getInstance(EditCubeActivity.this).findCube(cube.id);//updated
        for (Ingredient ingredient1 : storedCube.ingredients) {
            if (ingredient1.hashCode() == ingredient.hashCode() && ingredient1.id != 0) {
                ingredient.id = ingredient1.id;
                deleteRemote(ingredient, position);
                return;
            }
        }
        Toast.makeText(EditCubeActivity.this, R.string.not_modifiable, Toast.LENGTH_LONG).show();
    }

    @Override
    public void editLocalIngredientImage(Ingredient ingredient, Gallery gallery, int position) {
        // Same lookup and match as deleteLocal. A gallery routes to the gallery editor, anything
        // else to the media editor.
        Cube storedCube = CubeStore.getInstance(EditCubeActivity.this).findCube(cube.id);//updated
        for (Ingredient ingredient1 : storedCube.ingredients) {
            if (ingredient1.hashCode() == ingredient.hashCode() && ingredient1.id != 0) {
                ingredient.id = ingredient1.id;
                if (gallery != null)
                    editRemoteIngredientGallery(ingredient, gallery, position);
                else
                    editRemoteIngredientImage(ingredient, position);
                return;
            }
        }
        Toast.makeText(this, R.string.not_modifiable, Toast.LENGTH_LONG).show();
    }

    @Override
    public void editRemoteIngredientImage(Ingredient ingredient, int position) {
        // The selection is saved before the kind check, so an unsupported kind returns with it set
        // but without launching an editor.
        selectedIngredient = ingredient;
        ingredientPosition = position;

        CubeViewIng ingredientView = new CubeViewIng();
        if (MediaTypes.videoType.equals(ingredient.kind)) {
            ingredientView.type = 2;
        } else if (MediaTypes.textType.equals(ingredient.kind)) {
            ingredientView.type = 4;
        } else if (MediaTypes.audioType.equals(ingredient.kind)) {
            ingredientView.type = 3;
        } else {
            return;
        }

        if (!TextUtils.isEmpty(ingredient.title)) {
            ingredientView.title = ingredient.title;
        }
        // Only text rows pass their text to the editor as content. For the other kinds, text is
        // the remote media reference.
        if (ingredientView.type == 4 && !TextUtils.isEmpty(ingredient.text)) {
            ingredientView.content = ingredient.text;
        }

        // A local file is preferred. Only a non-text row without a local file but with a remote
        // reference is downloaded first, and then the editor is launched from the Glide callback.
        if (!TextUtils.isEmpty(ingredient.filePath)) {
            ingredientView.filePath = ingredient.filePath;
            if (ingredientView.type == 2) {
                ingredientView.videoPath = ingredient.videoPath;
            }
        } else if (ingredientView.type != 4 && !TextUtils.isEmpty(ingredient.text)) {
                // remote media is downloaded and copied to the cache before opening the editor
                RequestOptions requestOptions = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .placeholder(R.drawable.default_picture)
                        .error(R.drawable.default_picture);
                RequestBuilder<File> requestBuilder = Glide.with(this)
                        .downloadOnly();
                requestBuilder.load(ingredient.getOriginalUrl(ingredient.text));
                requestBuilder.apply(requestOptions);
                requestBuilder.into(new SimpleTarget<File>() {

                    @Override
                    public void onResourceReady(File resource, Transition<? super File> transition) {
                        boolean isVideo = ingredientView.type == 2;
                        // Video copies go to videoPath and audio copies to filePath. If the copy
                        // fails, no editor is opened.
                        File file = copyMediaToCache(resource, isVideo);

                        if (file != null) {
                            String tmpFile = file.getPath();
                            if (isVideo)
                                ingredientView.videoPath = tmpFile;
                            else
                                ingredientView.filePath = tmpFile;
                            launchIngredientEditor(ingredientView);
                        }
                    }
                });
                return;
            }

            launchIngredientEditor(ingredientView);
    }

    @Override
    public void editRemoteIngredientGallery(Ingredient ingredient, Gallery gallery, int position) {
        this.selectedIngredient = ingredient;
        ingredientPosition = position;

        // Gallery rows always open as type 1. The first gallery file is kept for onActivityResult,
        // and its original URL is used when the row has no local file.
        if (gallery != null)
            galleryAsset = gallery.file_names.get(0);

        CubeViewIng ingredientView = new CubeViewIng();
        ingredientView.type = 1;
        if (!TextUtils.isEmpty(ingredient.title)) {
            ingredientView.title = ingredient.title;
        }

        if (!TextUtils.isEmpty(ingredient.filePath)) {
            ingredientView.filePath = ingredient.filePath;
        }
        else if (gallery != null) {
            ingredientView.filePath = gallery.file_names.get(0).getOriginalUrl();
        }

        launchIngredientEditor(ingredientView);
    }

    private File copyMediaToCache(File mediaFile, boolean isVideo) {
        // Names have one-second resolution, so two copies of the same kind within one second use
        // the same file name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File photoFile;
        if (isVideo)
            photoFile = new File(getCacheDir() + File.separator + "VIDEO_" + timeStamp + ".mp4");
        else
            photoFile = new File(getCacheDir() + File.separator + "AUDIO_" + timeStamp + ".wav");
        FileChannel src = null;
        try {
            src = new FileInputStream(mediaFile).getChannel();

            FileChannel dst = new FileOutputStream(photoFile).getChannel();
            try {
                // A failed transfer is only printed, and the file is still returned. Null is
                // returned only when a stream cannot be opened.
                src.transferTo(0, src.size(), dst);
            } catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                try
                {
                    if (src != null)
                    {
                        src.close();
                    }
                    dst.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            return photoFile;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onOrderChanged() {
        // Only records that an order change happened. saveEditedCube later recomputes positions
        // from the list order.
        this.positionsChanged = true;
    }

    @Override
    public void onSelectCubeImage() {
        Intent intent = new Intent(this, ChoseCubeImageActivity.class);
        // The thumbnail picker result comes back under request code 6666.
        startActivityForResult(intent, 6666);
    }

    @Override
    public void onMultipleGalleryFiles() {
        Toast.makeText(this, R.string.ing_carrusel_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void deleteRemote(Ingredient ingredient, int position) {
        // Rows removed here are sent to the service as deletions when the cube is saved.
        removedIngredients.add(ingredient);
        adapter.removeIngredient(ingredient, position);
    }
}
