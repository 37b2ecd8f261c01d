/*
 * Runs the profile editor against StubServerRule: a sign-in, the hub's edit button, then edits
 * whose saved form is read back with a fresh profile fetch from the server. Each step that reaches
 * the server is followed by server.runStartedServices(), which runs the services that step
 * started. Child screens (image chooser, interests, links) are built from the intents the editor
 * starts, and their answers are handed back with receiveResult, as the system would do. The
 * language test deletes and refetches the cached grid file. MediaTypes.contentLanguage is static
 * and is reset after every test.
 */
package com.tortedex.beqbe.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.tortedex.beqbe.views.UserActions.dialog;
import static com.tortedex.beqbe.views.UserActions.ownHub;
import static com.tortedex.beqbe.views.UserActions.started;
import static com.tortedex.beqbe.views.UserActions.tap;
import static com.tortedex.beqbe.views.UserActions.tapRow;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.StubServerRule;
import com.tortedex.beqbe.controllers.GridCache;
import com.tortedex.beqbe.controllers.ProfileController;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.Grid;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.MediaTypes;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Issue 12: edit the profile, its picture, interests and links; terms, log out, content language. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {
    @Rule
    public StubServerRule server = new StubServerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    private EditProfileActivity editor;
    /**
     * The hub is kept so that a test can bring it back after a save and check what it shows.
     */
    private ActivityController<ProfileActivityMain> hub;

    /** Ana signs in, opens her hub and taps its edit button; the editor loads her profile. */
    @Before
    public void openTheEditorFromTheHub() throws Exception {
        // The login service runs before the hub opens, so the session already exists when the hub
        // loads its own profile.
        MyIntentService.startLogin(app, "ana@beqbe.example", "ana-secret");
        server.runStartedServices();
        hub = ownHub(server);
        // started() taps the button and returns the Intent that the tap started.
        Intent edit = started(hub.get(), R.id.editProfileBtn);
        // Stops the hub as the editor covering it would, so a later restart goes through its
        // restart path.
        hub.pause().stop();
        assertEquals(EditProfileActivity.class.getName(), edit.getComponent().getClassName());
        editor = Robolectric.buildActivity(EditProfileActivity.class, edit).setup().get();
        // Runs the services the editor started while opening, so its fields are filled before the
        // test reads them.
        server.runStartedServices();
    }

    @After
    public void defaultLanguage() {
        // The static field outlives a test in the same process, so it is reset here to keep one
        // test's language from reaching the next.
        MediaTypes.contentLanguage = "";
    }

    private String text(int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    /**
     * Taps the field, then fetches the dialog it opened through the fragment tag.
     */
    private AlertDialog openDialog(int field, String tag) {
        tap(editor.findViewById(field));
        return (AlertDialog) dialog(editor, tag);
    }

    private static void pick(AlertDialog dialog, int index) {
        ListView list = dialog.getListView();
        // The first child stands in as the clicked view; the position and the id both carry the
        // index, and idling then runs the handler.
        list.performItemClick(list.getChildAt(0), index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The profile as the server has it now (GET_PROFILE of the signed-in user). */
    private Profile serverProfile() throws Exception {
        // Reads the profile back through ProfileController once the fetch has run, so it reflects
        // the server and not the editor's local copy.
        MyIntentService.startGetProfile(app, 102, true);
        server.runStartedServices();
        return ProfileController.getInstance(app).getProfile();
    }

    private void save() throws Exception {
        editor.findViewById(R.id.saveProfile).performClick();
        server.runStartedServices();
    }

    /** Hands a child screen's answer back to the editor, as the system does when it finishes. */
    private void answer(Intent request, Activity child) {
        // Feeds the child's result code and Intent into the editor's result callback.
        shadowOf(editor).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    @Test
    public void theEditedProfileIsSavedAndTheHubShowsIt() throws Exception {
        assertEquals("Ana Ruiz", text(R.id.nombre_usuario));
        ((EditText) editor.findViewById(R.id.nombre_usuario)).setText("Ana María Ruiz");
        ((EditText) editor.findViewById(R.id.descripcion)).setText("Rutas y mercados");
        // Taps the first row of the year list; the assertion below expects that row to be the
        // current year.
        tapRow(openDialog(R.id.fecha_nacimiento, "DatePicker").findViewById(R.id.yearRecycler), 0);
        // Index 0 of this picker is saved as "female" and index 1 of the next one as "legal", as
        // the server read-back asserts.
        pick(openDialog(R.id.sexo, "CustomPickerFragment"), 0);
        pick(openDialog(R.id.tipo_usuario, "CustomPickerFragment"), 1);
        AlertDialog countries = openDialog(R.id.pais_usuario, "COUNTRY_PICKER");
        // The country label depends on the default locale, so the list is scanned for the matching
        // label instead of using a fixed index.
        String spain = new Locale("", "ES").getDisplayCountry();
        for (int i = 0; i < countries.getListView().getCount(); i++) {
            if (spain.equals(countries.getListView().getItemAtPosition(i))) {
                pick(countries, i);
            }
        }
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals(String.valueOf(thisYear), text(R.id.fecha_nacimiento));
        assertEquals(spain, text(R.id.pais_usuario));
        save();
        assertTrue(editor.isFinishing());

        Profile saved = serverProfile();
        assertEquals("Ana María Ruiz", saved.name);
        assertEquals("Rutas y mercados", saved.description);
        assertEquals(thisYear, saved.personalData.birthyear);
        assertEquals("female", saved.personalData.gender);
        assertEquals("legal", saved.person_type);
        assertEquals("ES", saved.personalData.country);
        // Brings the stopped hub back to resumed, so it shows the name that was just saved.
        hub.restart().start().resume();
        assertEquals("Ana María Ruiz", ((TextView) hub.get().findViewById(R.id.user_name)).getText().toString());
    }

    @Test
    public void anEmptiedNameKeepsTheOldOne() throws Exception {
        ((EditText) editor.findViewById(R.id.nombre_usuario)).setText("");
        save();
        assertEquals("Ana Ruiz", serverProfile().name);
    }

    @Test
    public void withNoStoredProfileThePickersAndSaveWaitForTheFetchedOne() throws Exception {
        // With no stored profile and no intent, the editor has to fetch the profile itself.
        ProfileController.getInstance(app).clear();
        editor = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        pick(openDialog(R.id.sexo, "CustomPickerFragment"), 1);
        // Before that fetch arrives, a save does not finish the editor. After the fetch, the pick
        // is made again and only then does the save close the screen.
        tap(editor.findViewById(R.id.saveProfile));
        assertFalse(editor.isFinishing());

        server.runStartedServices();
        assertEquals("Ana Ruiz", text(R.id.nombre_usuario));
        pick(openDialog(R.id.sexo, "CustomPickerFragment"), 1);
        save();
        assertTrue(editor.isFinishing());
        assertEquals("male", serverProfile().personalData.gender);
    }

    @Test
    public void aPictureFromTheImageScreenBecomesTheProfileThumbnail() throws Exception {
        String before = serverProfile().thumbnail;
        Intent request = started(editor, R.id.imagePerfilBtn);
        assertEquals(ChoseCubeImageActivity.class.getName(), request.getComponent().getClassName());
        File picture = new File(app.getFilesDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Gives the editor the image screen's answer, a path under image_path, which it then
        // uploads.
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("image_path", picture.getPath()));
        server.runStartedServices();
        String local = ProfileController.getInstance(app).getProfile().thumbnail;
        assertNotEquals(before, local);
        // Keeps only the segment between /file/ and /convert, so "…/file/abc/convert…" becomes
        // "abc". The server's thumbnail must refer to the same upload.
        String uploaded = local.replaceAll(".*/file/([^/]+)/convert.*", "$1");
        assertTrue(serverProfile().thumbnail.contains("/file/" + uploaded + "/convert"));
    }

    @Test
    public void chosenInterestsAndLinksAreSaved() throws Exception {
        Intent prefsRequest = started(editor, R.id.misGustos);
        FragmentActivity prefs = Robolectric.buildActivity(UserPrefsActivity.class, prefsRequest).setup().get();
        RecyclerView categories = prefs.findViewById(R.id.recycler_view);
        ((CheckBox) categories.getChildAt(1).findViewById(R.id.categoryCheck)).performClick();
        prefs.findViewById(R.id.saveCube).performClick();
        // The interests answer is handed back before the links screen opens, so the final save
        // carries both.
        answer(prefsRequest, prefs);

        Intent linksRequest = started(editor, R.id.redesSociales);
        FragmentActivity links = Robolectric.buildActivity(UserRedesActivity.class, linksRequest).setup().get();
        ((EditText) links.findViewById(R.id.url1)).setText("https://ana.example/blog");
        ((EditText) links.findViewById(R.id.url2)).setText("https://photos.example/ana");
        links.findViewById(R.id.saveProfile).performClick();
        answer(linksRequest, links);
        save();

        Profile saved = serverProfile();
        // Only the ticked category is saved, and the links come back in the order they were
        // entered.
        assertEquals(List.of(2), saved.category_ids);
        assertEquals(2, saved.links.size());
        assertEquals("https://ana.example/blog", saved.links.get(0).url);
    }

    @Test
    public void interestsTickedInAListFetchedForTheScreenAreReturned() throws Exception {
        // Deleting the cached category list makes the interests screen fetch the list itself; a
        // tick made on that list must still be returned under cube_cats.
        new File(app.getFilesDir(), "categories.json").delete();
        Intent prefsRequest = started(editor, R.id.misGustos);
        FragmentActivity prefs = Robolectric.buildActivity(UserPrefsActivity.class, prefsRequest).setup().get();
        server.runStartedServices();
        RecyclerView categories = prefs.findViewById(R.id.recycler_view);
        ((CheckBox) categories.getChildAt(1).findViewById(R.id.categoryCheck)).performClick();
        prefs.findViewById(R.id.saveCube).performClick();
        assertEquals(List.of(2), shadowOf(prefs).getResultIntent().getIntegerArrayListExtra("cube_cats"));
    }

    @Test
    public void theTermsOpenAndLoggingOutRestartsTheGridSignedOut() throws Exception {
        editor.findViewById(R.id.txtConditionsProfile).performClick();
        server.runStartedServices();
        Intent terms = shadowOf(editor).getNextStartedActivity();
        assertEquals(CubeActivityWebView.class.getName(), terms.getComponent().getClassName());
        // The terms open in the web screen as a Cube whose slug is the terms URL string.
        assertEquals(app.getString(R.string.termsAndConditionsUrl), ((Cube) terms.getSerializableExtra("com.tortedex.beqbe.CUBE")).slug);

        // A fresh editor with no intent is enough to log out.
        editor = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        editor.findViewById(R.id.cerrarSesionTxt).performClick();
        server.runStartedServices();
        SharedPreferences session = app.getSharedPreferences("MyApp_Settings", 0);
        // Logging out empties every entry of the settings preferences, not only the token.
        assertTrue(session.getAll().isEmpty());
        Intent grid = shadowOf(editor).getNextStartedActivity();
        assertEquals(MainCubesActivity.class.getName(), grid.getComponent().getClassName());
        // The flags must be exactly NEW_TASK | CLEAR_TASK, so the grid starts in a new task with
        // nothing below it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, grid.getFlags());
    }

    @Test
    public void theChosenLanguageIsTheLanguageOfTheNextGrid() throws Exception {
        // Each round caches a grid, taps a language button, expects the cache to be dropped, then
        // fetches again and checks which content arrives.
        for (int button : new int[]{R.id.language_select_spanish, R.id.language_select_english}) {
            MyIntentService.startGetGrid(app, 0, 1);
            server.runStartedServices();
            assertTrue(new File(app.getFilesDir(), "grid_cache.json").exists());
            Activity language = Robolectric.buildActivity(SelectLanguageActivity.class).setup().get();
            assertEquals(MainCubesActivity.class.getName(), started(language, button).getComponent().getClassName());
            assertFalse("the cached grid is dropped", new File(app.getFilesDir(), "grid_cache.json").exists());

            MyIntentService.startGetGrid(app, 0, 1);
            server.runStartedServices();
            Grid grid = GridCache.getInstance().load(new File(app.getFilesDir(), "grid_cache.json"));
            // Cube 202 appears only in the Spanish grid, and the row of category 2 is titled in
            // the chosen language.
            boolean spanishTapas = grid.getRows().stream().anyMatch(row -> row.getCubes().stream().anyMatch(c -> c.id == 202));
            assertEquals(button == R.id.language_select_spanish, spanishTapas);
            String food = grid.getRows().stream().filter(row -> row.getCategory().id == 2).findFirst().get().getCategory().name;
            assertEquals(button == R.id.language_select_spanish ? "Comida" : "Food", food);
        }
    }
}
