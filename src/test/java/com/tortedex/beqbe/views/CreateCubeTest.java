/*
 * Runs the cube-creation screen CubeFragmentActivity under Robolectric with StubServerRule as the
 * backend. Every test signs in first and grants camera, audio and storage permissions. Tests build
 * ingredients from text, photos and a recording, reorder and delete them in the grid, fill the
 * options page and save. The started services are then run, and the cube is read back through the
 * API to check its fields and the downloaded files. The screen field keeps the controller from
 * opened, so later steps can pause, stop or recreate the same activity.
 */
package com.tortedex.beqbe.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.tortedex.beqbe.views.ScreenSteps.api;
import static com.tortedex.beqbe.views.ScreenSteps.app;
import static com.tortedex.beqbe.views.ScreenSteps.idle;
import static com.tortedex.beqbe.views.ScreenSteps.signInAsAna;
import static com.tortedex.beqbe.views.ScreenSteps.start;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tortedex.beqbe.StubServerRule;
import com.tortedex.beqbe.controllers.CubeStore;
import com.tortedex.beqbe.controllers.PendingCubeStore;
import com.tortedex.beqbe.dialogs.UploadErrorDialog;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Asset;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.CubeViewIng;
import com.tortedex.beqbe.utils.MediaUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

/** Creating a cube in CubeFragmentActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CreateCubeTest {
    @Rule
    public StubServerRule server = new StubServerRule();
    private final Application app = app();
    private String token;
    private ActivityController<CubeFragmentActivity> screen;

    @Before
    public void signIn() throws Exception {
        token = signInAsAna(server);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A long press on row from, then moves down or up the list until the finger is over row to. */
    private static void drag(RecyclerView grid, int from, int to) {
        // Starts with ACTION_DOWN at the centre of the row. The main looper is then advanced by
        // the long-press timeout plus 100 ms, so the press counts as long before any movement.
        View row = grid.findViewHolderForAdapterPosition(from).itemView;
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // Moves in quarter-row steps toward the target. Dragging from 0 to 3 gives 4 * 3 + 1 = 13
        // moves, ending 3.25 rows lower, just past the centre of the target row.
        float step = row.getHeight() / 4f * Integer.signum(to - from);
        int steps = 4 * Math.abs(to - from) + 1;
        for (int i = 1; i <= steps; i++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x, y + step * i, 0));
            // Advancing the looper 50 ms after each move lets the list react before the next move
            // arrives.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The finger is lifted at the last move's position, and idle then lets the list settle.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + step * steps, 0));
        idle();
    }

    private static void click(CubeFragmentActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void createsACubeFromAPhotoARecordingAndAText() throws Exception {
        // Started with the open_text extra, and the text fields filled next are on the first page
        // shown.
        CubeFragmentActivity activity = start(server, CubeFragmentActivity.class, new Intent().putExtra("open_text", true));

        ((EditText) activity.findViewById(R.id.ingTextTitle)).setText("Route");
        ((EditText) activity.findViewById(R.id.ingTextCont)).setText("Leave at six\nwalk east");
        click(activity, R.id.saveTextBtn);

        click(activity, R.id.switchToFoto);
        click(activity, R.id.capturePhoto);
        // Two captures give two photo ingredients, so the grid holds four items.
        click(activity, R.id.capturePhoto);

        click(activity, R.id.switchToAudio);
        click(activity, R.id.record);
        // The recorder runs on real time, so besides advancing the looper the test sleeps half a
        // second; the file is later expected to be larger than 20000 bytes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        Thread.sleep(500);
        click(activity, R.id.record);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        click(activity, R.id.saveBtn);

        // text, photo, photo, audio: the text goes last, the second photo goes away
        RecyclerView grid = activity.findViewById(R.id.gridIngs);
        assertEquals(4, grid.getAdapter().getItemCount());
        drag(grid, 0, 3);
        // After the drag the order is photo, photo, audio, text, so row 1 is the second photo. The
        // double tap must still remove only one row, taking the count from 4 to 3.
        View delete = grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.delete_layout);
        delete.performClick();
        delete.performClick(); // a quick second tap while the row goes away
        idle();
        assertEquals(3, grid.getAdapter().getItemCount());

        click(activity, R.id.acceptCubeBtn);
        ((EditText) activity.findViewById(R.id.cubeTitleEdit)).setText("  Coast walk ");
        ((EditText) activity.findViewById(R.id.cubeSubTitleEdit)).setText("East from the harbour");
        EditText tags = activity.findViewById(R.id.cubeTagsEdit);
        tags.setText("sea");
        // The done action commits the typed tag, which the server later returns as ["sea"].
        tags.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Positions 0 and 3 in the list arrive on the server as category ids 1 and 4.
        tickCategory(activity, 0);
        tickCategory(activity, 3);
        click(activity, R.id.selectCubeImage);
        // The cover file is written here and handed back as ChoseCubeImageActivity's result, so
        // the picker itself is never run.
        File cover = new File(app.getFilesDir(), "cover.jpg");
        Bitmap coverPicture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        coverPicture.eraseColor(Color.GREEN);
        MediaUtils.saveBitmap(coverPicture, cover.getPath());
        // The screen must have asked ChoseCubeImageActivity for a result; that same request intent
        // is answered with the cover path.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ChoseCubeImageActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("image_path", cover.getPath()));
        idle();
        click(activity, R.id.saveBtn);
        // Saving starts the upload as a service, and running it creates the cube on the server.
        server.runStartedServices();

        // After a successful upload the screen opens the new cube with is_just_created set and
        // finishes itself.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(CubeActivityWebView.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("is_just_created", false));
        assertTrue(activity.isFinishing());

        int cubeId = opened.getIntExtra("com.tortedex.beqbe.CUBE_ID", 0);
        JsonObject cube = api().getQubeByIdJson(cubeId, token, "").execute().body().getAsJsonObject();
        // The title was typed with surrounding spaces, and the server receives it trimmed.
        assertEquals("Coast walk", cube.get("name").getAsString());
        assertEquals("East from the harbour", cube.get("description").getAsString());
        assertEquals("[\"sea\"]", cube.get("tag_list").toString());
        assertEquals("[1,4]", cube.get("category_ids").toString());
        assertEquals(3, cube.get("privacy_level").getAsInt());
        // The server holds three ingredients in the order photo, audio, text; the deleted photo is
        // absent.
        JsonArray ingredients = cube.getAsJsonArray("ingredients");
        assertEquals(3, ingredients.size());
        JsonObject photo = ingredients.get(0).getAsJsonObject();
        JsonObject audio = ingredients.get(1).getAsJsonObject();
        JsonObject text = ingredients.get(2).getAsJsonObject();
        assertEquals("audio", audio.get("kind").getAsString());
        // The line break in the text is sent as a br tag.
        assertEquals("Leave at six<br>walk east", text.get("text").getAsString());
        assertEquals("carousel", photo.get("kind").getAsString());

        // the files the server holds are the ones made on the device
        Cube local = CubeStore.getInstance(app).findCube(cubeId);
        // The recording is checked byte for byte against the local file and must start with a RIFF
        // header.
        byte[] recording = download(audio.getAsJsonObject("asset"));
        assertArrayEquals(Files.readAllBytes(new File(local.ingredients.get(1).filePath).toPath()), recording);
        assertTrue(new String(recording, 0, 4).equals("RIFF") && recording.length > 20000);
        assertArrayEquals(Files.readAllBytes(new File(local.ingredients.get(0).filePath).toPath()),
                download(photo.getAsJsonObject("asset")));
        // The thumbnail must be exactly the cover file that the picker result named.
        assertArrayEquals(Files.readAllBytes(cover.toPath()),
                download(cube.getAsJsonObject("thumbnail")));
    }

    /** The screen started as the intent says, its controller kept in screen. */
    private CubeFragmentActivity opened(Intent intent) throws Exception {
        // setClass points any given intent at CubeFragmentActivity, and the services the screen
        // starts on setup are run before it is returned.
        screen = Robolectric.buildActivity(CubeFragmentActivity.class, intent.setClass(app, CubeFragmentActivity.class)).setup();
        server.runStartedServices();
        return screen.get();
    }

    /** Ticks the category at the position in the options' list. */
    private static void tickCategory(CubeFragmentActivity activity, int position) {
        RecyclerView categories = activity.findViewById(R.id.recycler_view);
        categories.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.categoryCheck).performClick();
    }

    /** The camera opened from the hub, one photo taken, then the options with a title. */
    private CubeFragmentActivity photoCubeInOptions(String title) throws Exception {
        // Starting with open_camera leads straight to the capture button, and acceptCubeBtn moves
        // on to the options page.
        CubeFragmentActivity activity = opened(new Intent().putExtra("open_camera", true));
        click(activity, R.id.capturePhoto);
        click(activity, R.id.acceptCubeBtn);
        ((EditText) activity.findViewById(R.id.cubeTitleEdit)).setText(title);
        return activity;
    }

    @Test
    public void anEmptyTitleIsRefusedOnTheScreenAndTheNextSaveSendsTheCategoryOnce() throws Exception {
        // A title made only of spaces is refused with a toast and no service starts. The category
        // ticked before the refusal is sent once, as [1], by the next save.
        CubeFragmentActivity activity = photoCubeInOptions("   ");
        tickCategory(activity, 0);
        click(activity, R.id.saveBtn);

        assertEquals(app.getString(R.string.error_titulo_vacio), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        ((EditText) activity.findViewById(R.id.cubeTitleEdit)).setText("Harbour");
        click(activity, R.id.saveBtn);
        server.runStartedServices();
        int cubeId = shadowOf(activity).getNextStartedActivity().getIntExtra("com.tortedex.beqbe.CUBE_ID", 0);
        JsonObject cube = api().getQubeByIdJson(cubeId, token, "").execute().body().getAsJsonObject();
        assertEquals("[1]", cube.get("category_ids").toString());
    }

    @Test
    public void aCubeWithoutCategoryOrAFailedUploadShowsTheUploadError() throws Exception {
        // no category: the server refuses the cube, which stays pending on the device
        CubeFragmentActivity activity = photoCubeInOptions("Harbour");
        click(activity, R.id.saveBtn);
        server.runStartedServices();
        // The upload error is looked up by the "UploadError" tag, and the refused cube stays in
        // the pending store.
        DialogFragment error = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("UploadError");
        assertTrue(error instanceof UploadErrorDialog);
        assertEquals(1, PendingCubeStore.getInstance(app).getCubes().size());
        ((AlertDialog) error.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());

        // the file host cannot be reached
        activity = photoCubeInOptions("Harbour");
        tickCategory(activity, 0);
        // Stopping the server makes the upload fail, so the error dialog appears and no cube
        // screen is opened.
        server.get().stop();
        click(activity, R.id.saveBtn);
        server.runStartedServices();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("UploadError") instanceof UploadErrorDialog);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aCubeUploadedWhileTheScreenIsAwayIsStillOpened() throws Exception {
        CubeFragmentActivity activity = photoCubeInOptions("Harbour");
        tickCategory(activity, 0);
        click(activity, R.id.saveBtn);
        // The screen is paused and stopped before the services run, so the reply arrives while it
        // is in the background. It must still open the cube and finish.
        screen.pause().stop();
        server.runStartedServices();
        idle();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(CubeActivityWebView.class.getName(), opened.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anIngredientEditedWhileTheScreenIsRecreatedIsTheOneOpened() throws Exception {
        CubeFragmentActivity activity = opened(new Intent().putExtra("open_text", true));
        // Two text ingredients are added directly through onTextSaved, without going through the
        // editor.
        activity.onTextSaved("Route", "Leave at six");
        activity.onTextSaved("Food", "Bread");
        idle();
        RecyclerView grid = activity.findViewById(R.id.gridIngs);
        // Tapping the second row's image opens that ingredient for editing before the screen is
        // recreated.
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cubeIngImg).performClick();
        idle();

        screen.recreate();
        // The edit result reaches the recreated activity. The saved state must show the new title
        // on the second ingredient, with its content and the first ingredient unchanged.
        screen.get().onActivityResult(10017, Activity.RESULT_OK, new Intent().putExtra("title", "Food and water"));
        Bundle state = new Bundle();
        screen.saveInstanceState(state);
        ArrayList<CubeViewIng> ingredients = (ArrayList<CubeViewIng>) state.getSerializable("ingredients");
        assertEquals("Route", ingredients.get(0).title);
        assertEquals("Food and water", ingredients.get(1).title);
        assertEquals("Bread", ingredients.get(1).content);
    }

    /** The file the server's asset names, from the file host. */
    private static byte[] download(JsonObject asset) throws Exception {
        // The asset JSON is parsed into Asset, and the whole body at its original URL is read.
        String url = new Gson().fromJson(asset, Asset.class).getOriginalUrl();
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
