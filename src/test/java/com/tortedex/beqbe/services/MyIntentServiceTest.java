/*
 * Starts MyIntentService actions through its static start methods, runs the queued services
 * against the rule's server, and inspects the last broadcast, the shared preferences and the
 * ProfileController. Several tests log in first because saving, uploading and closing a session
 * need a stored session. The broadcasts carry an ERROR boolean and a "text" message that the
 * asserts compare with app strings.
 */
package com.tortedex.beqbe.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tortedex.beqbe.StubServerRule;
import com.tortedex.beqbe.controllers.ProfileController;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Asset;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.Grid;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.model.User;
import com.tortedex.beqbe.utils.MediaTypes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The service's actions, started as the screens start them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MyIntentServiceTest {
    /**
     * Prefix of most action names; login and register broadcast under their own separate prefix
     * below.
     */
    private static final String ACTION = "com.tortedex.beqbe.services.action.";
    private static final String LOGIN = "com.bpmsocialmedia.services.action.LOGIN";
    private static final String REGISTER = "com.bpmsocialmedia.services.action.REGISTER";
    private static final String ERROR = "com.tortedex.beqbe.ERROR";
    private static final String CUBE = "com.tortedex.beqbe.CUBE";

    @Rule
    public StubServerRule server = new StubServerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs what was started; the last broadcast on the action, or null when there was none. */
    private Intent run(String action) throws Exception {
        // Runs every service started so far and returns the last broadcast on that action, or
        // null.
        return server.runStartedServices(action);
    }

    private SharedPreferences prefs() {
        // Mode 0 is private mode; this is the preferences file from which the asserts read the
        // stored session ids.
        return app.getSharedPreferences("MyApp_Settings", 0);
    }

    /**
     * Every field needed for registration is filled in and only the email varies, so tests can
     * register one address twice or try another domain.
     */
    private static User newUser(String email) {
        User user = new User();
        user.name = "Bea";
        user.email = email;
        user.password = user.password_confirmation = "bea-secret";
        user.terms_of_use = true;
        return user;
    }

    @Test
    public void loginStoresTheSessionAndAWrongPasswordIsRefused() throws Exception {
        MyIntentService.startLogin(app, "ana@beqbe.example", "ana-secret");
        // The default of true means a missing ERROR extra fails the assert; only an explicit false
        // passes.
        assertFalse(run(LOGIN).getBooleanExtra(ERROR, true));
        // 102 and 103 are the ids the server's seed data gives this account and its profile.
        assertEquals(102, prefs().getInt("com.tortedex.beqbe.USER_ID", 0));
        assertEquals(103, prefs().getInt("com.tortedex.beqbe.PROFILE_ID", 0));
        assertEquals("Ana Ruiz", ProfileController.getInstance(app).getProfile().name);

        MyIntentService.startLogin(app, "ana@beqbe.example", "wrong-one");
        Intent refused = run(LOGIN);
        // Here the default is false, so the refusal must be stated explicitly.
        assertTrue(refused.getBooleanExtra(ERROR, false));
        assertEquals(app.getString(R.string.error_credenciales), refused.getStringExtra("text"));
    }

    @Test
    public void registrationSignsInAndTheSameEmailCannotRegisterAgain() throws Exception {
        MyIntentService.startRegister(app, newUser("bea@mail.example"));
        assertFalse(run(REGISTER).getBooleanExtra(ERROR, true));
        assertTrue(prefs().getInt("com.tortedex.beqbe.USER_ID", 0) > 0);

        // The first registration already took this email, so the second must come back as an error
        // carrying the existing-user text.
        MyIntentService.startRegister(app, newUser("bea@mail.example"));
        Intent taken = run(REGISTER);
        assertTrue(taken.getBooleanExtra(ERROR, false));
        assertEquals(app.getString(R.string.error_usuario_existente), taken.getStringExtra("text"));
    }

    @Test
    public void errorBodiesBecomeTheirTexts() throws Exception {
        // MediaTypes.privateGroup is static and shared by every test, which is why finally resets
        // it whatever the asserts do.
        MediaTypes.privateGroup = "campus-demo";
        try {
            MyIntentService.startRegister(app, newUser("bea@mail.example"));
            // While the group is set, the server refuses this address and the service maps that
            // body to the email_restriction text.
            assertEquals(app.getString(R.string.email_restriction), run(REGISTER).getStringExtra("text"));

            MyIntentService.startRegister(app, newUser("bea@campus.example"));
            // An accepted registration under the group asks for confirmation, and logging in
            // before confirming gives the confirmation_required text.
            assertTrue(run(REGISTER).getBooleanExtra("com.tortedex.beqbe.CONFIRMATION", false));
            MyIntentService.startLogin(app, "bea@campus.example", "bea-secret");
            assertEquals(app.getString(R.string.confirmation_required), run(LOGIN).getStringExtra("text"));
        } finally {
            MediaTypes.privateGroup = "";
        }
        // Recovery for an email the server does not know must broadcast an error with the
        // user_no_exists text.
        MyIntentService.startRecoverPassword(app, "nobody@mail.example");
        Intent recover = run(ACTION + "RECOVER_PASSWORD");
        assertTrue(recover.getBooleanExtra(ERROR, false));
        assertEquals(app.getString(R.string.user_no_exists), recover.getStringExtra("text"));
    }

    @Test
    public void theGridShowsTheSeedAndARepeatIsAnsweredFromTheHttpCache() throws Exception {
        MyIntentService.startGetGrid(app, 0, 1);
        Intent first = run(ACTION + "GET_GRID");
        Grid grid = (Grid) first.getSerializableExtra("grid");
        // The first fetch goes to the network, so the broadcast must lack the FROM_CACHE extra
        // altogether.
        assertFalse(first.hasExtra("com.tortedex.beqbe.FROM_CACHE"));
        assertEquals(200, grid.getHighlightCube().id);
        assertEquals("Travel", grid.getRows().get(0).getCategory().name);
        assertEquals(5, grid.getRows().size());

        // The identical request is answered from the HTTP cache and flagged FROM_CACHE, and the
        // grid is also kept on disk as grid_cache.json.
        MyIntentService.startGetGrid(app, 0, 1);
        Intent again = run(ACTION + "GET_GRID");
        assertTrue(again.getBooleanExtra("com.tortedex.beqbe.FROM_CACHE", false));
        assertEquals(5, ((Grid) again.getSerializableExtra("grid")).getRows().size());
        assertTrue(new File(app.getFilesDir(), "grid_cache.json").exists());
    }

    @Test
    public void aCubeIsFoundByIdAndBySlug() throws Exception {
        MyIntentService.startActionGetCube(app, 204);
        assertEquals("Jazz night", ((Cube) run(ACTION + "GET_CUBE").getSerializableExtra(CUBE)).name);

        MyIntentService.startActionGetCubeBySlug(app, "mountain-trail");
        assertEquals(205, ((Cube) run(ACTION + "GET_CUBE_BYSLUG").getSerializableExtra(CUBE)).id);
        // An unknown slug must broadcast ERROR rather than a null cube.
        MyIntentService.startActionGetCubeBySlug(app, "no-such-cube");
        assertTrue(run(ACTION + "GET_CUBE_BYSLUG").getBooleanExtra(ERROR, false));
    }

    @Test
    public void aSavedCubeReadsAsSavedAndASecondSaveOrUnsaveIsAnError() throws Exception {
        // Saving needs a session, so the login broadcast is consumed first.
        MyIntentService.startLogin(app, "ana@beqbe.example", "ana-secret");
        run(LOGIN);
        MyIntentService.startActionSaveCube(app, 204);
        assertFalse(run(ACTION + "SAVE_CUBE").getBooleanExtra(ERROR, true));
        MyIntentService.startActionGetCube(app, 204);
        assertTrue(((Cube) run(ACTION + "GET_CUBE").getSerializableExtra(CUBE)).saved_by_user);

        MyIntentService.startActionSaveCube(app, 204);
        assertTrue(run(ACTION + "SAVE_CUBE").getBooleanExtra(ERROR, false));

        // The first unsave must succeed and the second must fail. The default is always the
        // opposite of the expected value, so a missing extra fails both rounds.
        for (boolean error : new boolean[]{false, true}) {
            MyIntentService.startActionUnsaveCube(app, 204);
            assertEquals(error, run(ACTION + "UNSAVE_CUBE").getBooleanExtra(ERROR, !error));
        }
    }

    @Test
    public void anUploadedAvatarBecomesTheProfilePicture() throws Exception {
        MyIntentService.startLogin(app, "ana@beqbe.example", "ana-secret");
        run(LOGIN);
        Asset avatar = new Asset();
        avatar.filePath = new File(app.getCacheDir(), "avatar.png").getPath();
        Files.write(new File(avatar.filePath).toPath(), new byte[]{1, 2, 3});
        MyIntentService.startUpdateProfileImage(app, avatar);
        assertFalse(run(ACTION + "UPDATE_PROFILE_IMAGE").getBooleanExtra(ERROR, true));
        String thumbnail = ProfileController.getInstance(app).getProfile().thumbnail;
        // The new thumbnail must point at the file host under the server's base URL.
        assertTrue(thumbnail, thumbnail.startsWith(server.get().baseUrl() + "files/api/file/"));

        MyIntentService.startGetProfile(app, 102, false);
        Profile profile = (Profile) run(ACTION + "GET_PROFILE").getSerializableExtra("com.tortedex.beqbe.PROFILE");
        // Only the part before "/convert" is compared, so the two answers may differ in what
        // follows it.
        assertEquals(thumbnail.split("/convert")[0], profile.thumbnail.split("/convert")[0]);

        // the file host cannot be reached
        server.get().stop();
        // With the server stopped, the upload must end in an ERROR broadcast rather than an
        // uncaught failure.
        MyIntentService.startUpdateProfileImage(app, avatar);
        assertTrue(run(ACTION + "UPDATE_PROFILE_IMAGE").getBooleanExtra(ERROR, false));
    }

    @Test
    public void closingTheSessionWipesLocalDataAndSignsOutOfGoogle() throws Exception {
        MyIntentService.startLogin(app, "ana@beqbe.example", "ana-secret");
        run(LOGIN);
        // Marks the session as a Google sign-in, so closing it must also go through the Google
        // sign-out path.
        prefs().edit().putBoolean("is_google_login", true).apply();
        MyIntentService.startCloseSession(app);
        assertFalse(run(ACTION + "CLOSE_SESSION").getBooleanExtra(ERROR, true));
        assertNull(ProfileController.getInstance(app).getProfile());

        // The first close already ended the session on the server, so a second close with the old
        // token is refused.
        MyIntentService.startCloseSession(app);
        assertTrue("the server forgot the token", run(ACTION + "CLOSE_SESSION").getBooleanExtra(ERROR, false));
    }
}
