/*
 * Tests for editing one's own cube, run through the real screens. Each test signs in, creates a
 * cube through CubeActionsIntentService, opens its page, and reaches EditCubeActivity from the
 * page menu. It then works the editor's child screens, which are started for result: openForResult
 * builds each one from the recorded intent, and answer waits for it to finish and hands its result
 * back. Saving queues an upload that reports back under ACTION_ING_UPLOADED with an ERROR flag.
 * The cube is then read back from the server with the stored auth token.
 */
package com.tortedex.beqbe.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.tortedex.beqbe.StubServerRule;
import com.tortedex.beqbe.customviews.SwipeRevealLayout;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.listeners.ReorderListener;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.CubeViewIng;
import com.tortedex.beqbe.model.Ingredient;
import com.tortedex.beqbe.retrofit.ApiFactory;
import com.tortedex.beqbe.retrofit.BeqbeClient;
import com.tortedex.beqbe.services.CubeActionsIntentService;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.MediaUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** Editing one's own cube, from the cube page's menu to what the server and the page then hold. */
@RunWith(RobolectricTestRunner.class)
public class EditCubeActivityTest {
    /**
     * In each getBooleanExtra below, the default is the opposite of the expected value, so a
     * missing extra fails the test instead of passing it.
     */
    private static final String ERROR = "com.tortedex.beqbe.ERROR";

    @Rule
    public StubServerRule server = new StubServerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by editorOfNewCube; later reads from the server go to this id.
     */
    private int cubeId;

    private static void click(View view) {
        view.performClick();
        // Idling runs what the click posted, such as a start for result or an adapter update,
        // before the test looks again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row at the position, scrolled into view and laid out. */
    private static View row(RecyclerView list, int position) {
        // Robolectric lays nothing out by itself. Without scrolling, measuring at the list's own
        // size and laying out, findViewHolderForAdapterPosition returns null for the row and
        // .itemView throws.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Runs the screen the editor started for a result, and hands its answer back. */
    private static <T extends Activity> T openForResult(Activity editor, Class<T> screen) {
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        // Fails early if the editor started a screen other than the one the test is about to
        // drive.
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started.intent).setup().get();
    }

    private static void answer(Activity editor, Activity tool) throws InterruptedException {
        // The tool may save in the background, so its result is read only once it is finishing.
        EditIngredientActivityTest.waitFor(tool::isFinishing);
        Intent request = tool.getIntent();
        shadowOf(editor).receiveResult(request, shadowOf(tool).getResultCode(), shadowOf(tool).getResultIntent());
    }

    private static Ingredient text(String title, String text, int position) {
        Ingredient ing = new Ingredient();
        ing.kind = "text";
        ing.title = title;
        ing.text = text;
        ing.position = position;
        // Gap 1 by default; aDraggedRowJoinsTheGapOfTheRowAboveWhereItIsDropped raises it to 2 on
        // two rows.
        ing.gap = 1;
        return ing;
    }

    /** Ana makes a cube of these ingredients through the app's upload and opens its editor from its page's menu. */
    private Activity editorOfNewCube(Ingredient... ingredients) throws Exception {
        MyIntentService.startLogin(app, "ana@beqbe.example", "ana-secret");
        server.runStartedServices();
        Cube made = new Cube();
        made.name = "Tres platos";
        made.category_ids.add(2);
        made.ingredients.addAll(Arrays.asList(ingredients));
        CubeActionsIntentService.startCreateCube(app, made);
        // The create service's result intent carries the new cube's id.
        cubeId = server.runStartedServices(CubeActionsIntentService.ACTION_CUBE_CREATE).getIntExtra("com.tortedex.beqbe.CUBE_ID", 0);

        // the cube page of one's own cube offers editing in its menu
        CubeActivityWebView page = Robolectric.buildActivity(CubeActivityWebView.class,
                new Intent(app, CubeActivityWebView.class).putExtra("com.tortedex.beqbe.CUBE_ID", cubeId)).setup().get();
        // Runs the page's cube fetch, whose result decides whether the menu offers editing.
        server.runStartedServices();
        // The menu is opened first so the click lands on its left button.
        page.getMenuController().setOpen(true);
        click(page.findViewById(R.id.btn_left));
        Intent editIntent = shadowOf(page).getNextStartedActivity();
        assertEquals(EditCubeActivity.class.getName(), editIntent.getComponent().getClassName());
        shadowOf(page).clearNextStartedActivities(); // a start is also kept as one for a result
        // The editor is built from the very intent the page started.
        return Robolectric.buildActivity(EditCubeActivity.class, editIntent).setup().get();
    }

    @Test
    public void editedCubeIsStoredInItsNewOrderAndShownOnItsPage() throws Exception {
        Activity editor = editorOfNewCube(text("Primero", "Sopa", 0), text("Segundo", "Pescado", 1), text("Postre", "Flan", 2));
        RecyclerView list = editor.findViewById(R.id.list_cube_ingredients);
        // Three ingredients plus one: row 0 is the cover row, as the selectCubeImage click below
        // shows, so the ingredients sit at 1 to 3.
        assertEquals(4, list.getAdapter().getItemCount());

        // a new cover
        click(row(list, 0).findViewById(R.id.selectCubeImage));
        ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(6666, picker.requestCode);
        Bitmap green = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        File cover = MediaUtils.saveBitmap(green, new File(app.getFilesDir(), "cover.jpg").getPath());
        // The picker's answer is sent back against its own request intent, with the saved cover's
        // path in "image_path".
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("image_path", cover.getPath()));

        // a text and a photo are added
        click(editor.findViewById(R.id.switchToText));
        Activity addText = openForResult(editor, AddIngredientActivity.class);
        ((EditText) addText.findViewById(R.id.ingTextTitle)).setText("Café");
        ((EditText) addText.findViewById(R.id.ingTextCont)).setText("Solo");
        click(addText.findViewById(R.id.saveTextBtn));
        answer(editor, addText);

        // Granted before switching to the photo tool so its capture can run.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(editor.findViewById(R.id.switchToFoto));
        Activity addPhoto = openForResult(editor, AddIngredientActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        click(addPhoto.findViewById(R.id.capturePhoto));
        answer(editor, addPhoto);
        // Six rows: the cover, three dishes, the added text and the added photo.
        assertEquals(6, list.getAdapter().getItemCount());

        // the second dish is swiped away, and the photo dragged to the top
        SwipeRevealLayout second = (SwipeRevealLayout) row(list, 2);
        // Opened without animation so the delete layout is reachable at once.
        second.open(false);
        click(second.findViewById(R.id.delete_layout));
        ((ReorderListener) list.getAdapter()).onItemMove(4, 1);

        // then the first dish, now below the photo, gets new words
        click(row(list, 2).findViewById(R.id.ingTextParent));
        Activity textEditor = openForResult(editor, EditIngredientActivity.class);
        ((EditText) textEditor.findViewById(R.id.ingContentEdit)).setText("Sopa de ajo");
        click(textEditor.findViewById(R.id.saveBtn));
        answer(editor, textEditor);

        click(editor.findViewById(R.id.saveEditedCube));
        Intent shown = shadowOf(editor).getNextStartedActivity();
        assertEquals(CubeActivityWebView.class.getName(), shown.getComponent().getClassName());
        // The save both starts the page and queues the upload; the test needs the upload to report
        // no error.
        assertFalse(server.runStartedServices(CubeActionsIntentService.ACTION_ING_UPLOADED).getBooleanExtra(ERROR, true));

        String token = app.getSharedPreferences("MyApp_Settings", 0).getString("auth_token", null);
        JsonObject stored = ApiFactory.create(BeqbeClient.class, null).getQubeByIdJson(cubeId, token, "").execute()
                .body().getAsJsonObject();
        // A thumbnail file id shows the new cover was uploaded too.
        assertNotNull(stored.getAsJsonObject("thumbnail").get("fp_id"));
        JsonArray ings = stored.getAsJsonArray("ingredients");
        // The server order matches the worked order above: photo, edited soup, Flan, Solo, with
        // the deleted dish gone.
        assertEquals(4, ings.size());
        assertEquals("carousel", ings.get(0).getAsJsonObject().get("kind").getAsString());
        assertEquals("Sopa de ajo", ings.get(1).getAsJsonObject().get("text").getAsString());
        assertEquals("Flan", ings.get(2).getAsJsonObject().get("text").getAsString());
        assertEquals("Solo", ings.get(3).getAsJsonObject().get("text").getAsString());

        // the page opened by the save shows the cube as the server has it
        Activity after = Robolectric.buildActivity(CubeActivityWebView.class, shown).setup().get();
        // The new page fetches the cube, so its HTML reflects the server, not the editor's memory.
        server.runStartedServices();
        String html = shadowOf((WebView) after.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.indexOf("Sopa de ajo") < html.indexOf("Flan"));
        assertTrue(html.indexOf("Flan") < html.indexOf("Solo"));
        assertFalse(html.contains("Pescado"));
    }

    @Test
    public void aDraggedRowJoinsTheGapOfTheRowAboveWhereItIsDropped() throws Exception {
        Ingredient second = text("Dos", "b", 1), third = text("Tres", "c", 2);
        // Worked case: Uno has gap 1, Dos and Tres gap 2. Moving row 1 (Uno) to 3 puts it below
        // Tres, whose gap it takes. All three then carry gap 2, with positions renumbered 0 to 2.
        second.gap = third.gap = 2;
        Activity editor = editorOfNewCube(text("Uno", "a", 0), second, third);
        RecyclerView list = editor.findViewById(R.id.list_cube_ingredients);
        ((ReorderListener) list.getAdapter()).onItemMove(1, 3);
        click(editor.findViewById(R.id.saveEditedCube));
        assertFalse(server.runStartedServices(CubeActionsIntentService.ACTION_ING_UPLOADED).getBooleanExtra(ERROR, true));

        String token = app.getSharedPreferences("MyApp_Settings", 0).getString("auth_token", null);
        JsonArray ings = ApiFactory.create(BeqbeClient.class, null).getQubeByIdJson(cubeId, token, "").execute()
                .body().getAsJsonObject().getAsJsonArray("ingredients");
        String[] titles = {"Dos", "Tres", "Uno"};
        for (int i = 0; i < 3; i++) {
            JsonObject ing = ings.get(i).getAsJsonObject();
            assertEquals(titles[i], ing.get("title").getAsString());
            assertEquals(2, ing.get("gap").getAsInt());
            assertEquals(i, ing.get("position").getAsInt());
        }
    }

    @Test
    public void aPhotoAndAnAudioTheServerHoldsOpenInTheirEditors() throws Exception {
        Bitmap red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // A solid red picture lets the editor's pixel check tell the server's image apart from a
        // blank one.
        red.eraseColor(Color.RED);
        Ingredient photo = text("Foto", "", 0);
        photo.kind = "carousel";
        photo.filePath = MediaUtils.saveBitmap(red, new File(app.getFilesDir(), "red.jpg").getPath()).getPath();
        Ingredient audio = text("Voz", "", 1);
        audio.kind = "audio";
        // 8000 silent samples written by EditIngredientActivityTest's helper; the bytes are kept
        // to compare with the editor's copy.
        audio.filePath = EditIngredientActivityTest.wav("voz.wav", new short[8000]).getPath();
        byte[] recorded = Files.readAllBytes(new File(audio.filePath).toPath());
        Activity editor = editorOfNewCube(photo, audio);
        RecyclerView list = editor.findViewById(R.id.list_cube_ingredients);

        // the photo editor shows the server's picture
        click(row(list, 1).findViewById(R.id.cubeIngImg));
        Activity photoEditor = openForResult(editor, EditIngredientActivity.class);
        CropImageView crop = photoEditor.findViewById(R.id.cropImageView);
        // The picture arrives asynchronously, so the test waits for a drawable before reading a
        // pixel.
        EditIngredientActivityTest.waitFor(() -> crop.getDrawable() != null);
        int shown = ((BitmapDrawable) crop.getDrawable()).getBitmap().getPixel(10, 10);
        // Loose bounds rather than exact red, so lossy re-encoding of the picture still passes.
        assertTrue(Color.red(shown) > 200 && Color.green(shown) < 60);

        // Rotating makes the photo an edited file that must be uploaded again.
        click(photoEditor.findViewById(R.id.rotateRight));
        click(photoEditor.findViewById(R.id.saveBtn));
        answer(editor, photoEditor);

        // the audio editor opens on a copy of the server's recording
        click(row(list, 2).findViewById(R.id.ingredientTitle));
        // The audio editor starts only after the recording is fetched, so the test waits for the
        // start.
        EditIngredientActivityTest.waitFor(() -> shadowOf(editor).peekNextStartedActivityForResult() != null);
        Activity audioEditor = openForResult(editor, EditIngredientActivity.class);
        CubeViewIng opened = (CubeViewIng) audioEditor.getIntent().getSerializableExtra("ingredient");
        assertEquals(3, opened.type);
        // Equal bytes prove the editor opened a downloaded copy of the stored recording.
        assertArrayEquals(recorded, Files.readAllBytes(new File(opened.filePath).toPath()));
        TextView info = audioEditor.findViewById(R.id.textTime);
        // A filled time label shows the recording has loaded before saving.
        EditIngredientActivityTest.waitFor(() -> info.getText().length() > 0);
        click(audioEditor.findViewById(R.id.saveBtn));
        answer(editor, audioEditor);

        // the save sends both edited files, in their places
        String token = app.getSharedPreferences("MyApp_Settings", 0).getString("auth_token", null);
        // Snapshot of the stored ingredients before saving, to compare file ids with.
        JsonArray before = ApiFactory.create(BeqbeClient.class, null).getQubeByIdJson(cubeId, token, "").execute()
                .body().getAsJsonObject().getAsJsonArray("ingredients");
        click(editor.findViewById(R.id.saveEditedCube));
        assertFalse(server.runStartedServices(CubeActionsIntentService.ACTION_ING_UPLOADED).getBooleanExtra(ERROR, true));
        JsonArray after = ApiFactory.create(BeqbeClient.class, null).getQubeByIdJson(cubeId, token, "").execute()
                .body().getAsJsonObject().getAsJsonArray("ingredients");
        assertEquals(2, after.size());
        for (int i = 0; i < 2; i++) {
            JsonObject was = before.get(i).getAsJsonObject(), now = after.get(i).getAsJsonObject();
            assertEquals(was.get("kind"), now.get("kind"));
            // Same kind and position but a new file id for each shows both edited files were
            // uploaded in their own places.
            assertNotEquals(was.getAsJsonObject("asset").get("fp_id"), now.getAsJsonObject("asset").get("fp_id"));
        }
    }

    @Test
    public void anIngredientAddedAfterTheOptionsOfACubeWithoutIngredientsIsShown() throws Exception {
        EditCubeActivity editor = (EditCubeActivity) editorOfNewCube();
        Cube options = new Cube();
        options.id = cubeId;
        options.name = "Tres platos";
        // First the options result with update_cube and the cube, then a new ingredient, both on
        // request code 7777.
        editor.onActivityResult(7777, Activity.RESULT_OK, new Intent().putExtra("update_cube", true).putExtra("com.tortedex.beqbe.CUBE", options));
        editor.onActivityResult(7777, Activity.RESULT_OK, new Intent().putExtra("new_ingredient", text("Primero", "Sopa", 0)));
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = editor.findViewById(R.id.list_cube_ingredients);
        // Two rows: the cover row and the one ingredient added after the options came back.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void anUpdateTheServerRefusesIsReportedAsAnError() throws Exception {
        MyIntentService.startLogin(app, "ana@beqbe.example", "ana-secret");
        server.runStartedServices();
        // cube 200 is the team's, not Ana's
        Cube theirs = new Cube();
        theirs.id = 200;
        theirs.name = "Mine now";
        CubeActionsIntentService.updateCube(app, theirs, new ArrayList<>());
        // Default false, so only an explicit error flag from the refused update passes.
        assertTrue(server.runStartedServices(CubeActionsIntentService.ACTION_ING_UPLOADED).getBooleanExtra(ERROR, false));
    }
}
