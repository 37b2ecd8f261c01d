/*
 * Robolectric tests of the sign-in flows that begin on HomeActivity. Each test opens a fresh
 * HomeActivity, fills and taps its dialogs through UserActions, and then checks toasts, the
 * "MyApp_Settings" preferences and the next activity started. Any check that depends on the server
 * comes only after server.runStartedServices(). Dialogs are found by fragment tag: the "login" tag
 * holds either the sign-in form or the register form, depending on which home button opened it,
 * and "forgot" holds the password recovery form.
 */
package com.tortedex.beqbe.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.tortedex.beqbe.views.UserActions.ok;
import static com.tortedex.beqbe.views.UserActions.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.tortedex.beqbe.StubServerRule;
import com.tortedex.beqbe.controllers.ProfileController;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.User;
import com.tortedex.beqbe.services.MyIntentService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Issue 6: sign in, register, recover the password, read the terms, Google sign-in, from HomeActivity. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * JUnit builds this rule anew for each test and wraps every test in its before and after
     * steps.
     */
    @Rule
    public StubServerRule server = new StubServerRule();
    /**
     * The same application home runs in, so its preferences and its started services and
     * activities show what the screen did.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private HomeActivity home;

    @Before
    public void openHome() {
        // setup() brings HomeActivity up to resumed, so its buttons can be tapped straight away.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE. The tests read auth_token, the user id and is_google_login from
        // this file.
        return app.getSharedPreferences("MyApp_Settings", 0);
    }

    private Dialog dialog(String tag) {
        // Throws NullPointerException when no fragment carries this tag yet.
        return UserActions.dialog(home, tag);
    }

    /**
     * Sets the text without key events. The OK-button assertions rely on the dialog reacting to
     * these changes as they happen.
     */
    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private Intent nextStarted() {
        // Removes and returns the next started activity intent, or null when there is none.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void signInStoresTheSessionWarmsUpAndGoesBackToTheGrid() throws Exception {
        // R.id.createAccount opens the sign-in form, which has the forgotten-password link. The
        // register test uses R.id.loginMail for the other form under the same tag.
        tap(home.findViewById(R.id.createAccount));
        Dialog login = dialog("login");
        type(login, R.id.username, "ana@beqbe.example");
        // Both fields must hold text before OK is enabled. The blank-credentials test shows that
        // spaces count as text for this check.
        assertFalse("a field is empty", ok(login).isEnabled());
        type(login, R.id.password, "not-hers");
        // With the wrong password, the refusal appears only after the server run: a toast with
        // error_credenciales, and no token stored.
        tap(ok(login));
        server.runStartedServices();
        assertEquals(app.getString(R.string.error_credenciales), ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("auth_token", null));

        // The dialog stays open after the refusal, so retyping the password is enough.
        type(login, R.id.password, "ana-secret");
        tap(ok(login));
        server.runStartedServices();
        // The default "" makes a missing token fail isEmpty instead of throwing
        // NullPointerException.
        assertFalse(prefs().getString("auth_token", "").isEmpty());
        // The default 0 tells a stored id from none. The id 102 and the profile name below are
        // what the stub server holds for this email.
        assertEquals(102, prefs().getInt("com.tortedex.beqbe.USER_ID", 0));
        // The sign-in must also have filled ProfileController's profile before leaving for the
        // grid.
        assertEquals("Ana Ruiz", ProfileController.getInstance(app).getProfile().name);
        Intent grid = nextStarted();
        assertEquals(MainCubesActivity.class.getName(), grid.getComponent().getClassName());
        // HomeActivity finishes itself after starting the grid, so Back does not return to it.
        assertTrue(home.isFinishing());
    }

    @Test
    public void blankCredentialsShowTheDialogsErrorAndSendNothing() {
        tap(home.findViewById(R.id.createAccount));
        Dialog login = dialog("login");
        type(login, R.id.username, "ana@beqbe.example");
        // Spaces enable OK, but the dialog rejects them on tap: it shows R.id.result and starts no
        // service.
        type(login, R.id.password, "   ");
        assertTrue(ok(login).isEnabled());
        tap(ok(login));
        assertEquals(View.VISIBLE, login.findViewById(R.id.result).getVisibility());
        // No service was even started, so this test needs no server run.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void registeringRefusesATakenEmailThenOpensTheProfileEditor() throws Exception {
        // R.id.loginMail opens the register form, with userEmail, passwordRepeat and the terms
        // checkbox.
        tap(home.findViewById(R.id.loginMail));
        Dialog register = dialog("login");
        type(register, R.id.username, "Bea");
        type(register, R.id.userEmail, "team@beqbe.example");
        type(register, R.id.password, "bea-secret");
        // A mismatched repeat is reported in R.id.result while typing, before any tap. Even with
        // matching passwords, OK waits for the terms checkbox.
        type(register, R.id.passwordRepeat, "bea-secrex");
        assertEquals(app.getString(R.string.contrasena_no_igual), ((TextView) register.findViewById(R.id.result)).getText().toString());
        type(register, R.id.passwordRepeat, "bea-secret");
        assertFalse("terms not accepted", ok(register).isEnabled());
        ((CheckBox) register.findViewById(R.id.condicionesCheck)).setChecked(true);
        assertTrue(ok(register).isEnabled());

        tap(ok(register));
        server.runStartedServices();
        assertEquals(app.getString(R.string.error_usuario_existente), ShadowToast.getTextOfLatestToast());

        // Only the email changes, because the dialog keeps the other fields from the refused
        // attempt.
        type(register, R.id.userEmail, "bea@mail.example");
        tap(ok(register));
        server.runStartedServices();
        Intent editor = nextStarted();
        // A successful register goes to the profile editor with open_grid set, and stores a
        // positive user id whose exact value the server assigns.
        assertEquals(EditProfileActivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(editor.getBooleanExtra("open_grid", false));
        assertTrue(prefs().getInt("com.tortedex.beqbe.USER_ID", 0) > 0);
    }

    /** Opens the sign-in dialog, follows its forgotten-password link and sends the email. */
    private void recover(String email) throws Exception {
        // The "forgot" dialog is looked up again by tag on every step, since it exists only after
        // tap() has idled the link's click.
        tap(home.findViewById(R.id.createAccount));
        tap(dialog("login").findViewById(R.id.forgotPassTxt));
        type(dialog("forgot"), R.id.username, email);
        tap(ok(dialog("forgot")));
        server.runStartedServices();
    }

    @Test
    public void recoveringThePasswordToastsForAKnownAndAnUnknownEmail() throws Exception {
        // getTextOfLatestToast reads only the newest toast, so each assertion must come right
        // after its own recover call.
        recover("ana@beqbe.example");
        assertEquals(app.getString(R.string.email_pass_recovery_sended), ShadowToast.getTextOfLatestToast());
        recover("nobody@mail.example");
        assertEquals(app.getString(R.string.user_no_exists), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTermsLinkOpensTheTermsCube() throws Exception {
        tap(home.findViewById(R.id.loginMail));
        // The link sits in the register form. The page opened is CubeActivityWebView with a Cube
        // whose slug equals the termsAndConditionsUrl string.
        tap(dialog("login").findViewById(R.id.txtConditions));
        server.runStartedServices();
        Intent page = nextStarted();
        assertEquals(CubeActivityWebView.class.getName(), page.getComponent().getClassName());
        assertEquals(app.getString(R.string.termsAndConditionsUrl), ((Cube) page.getSerializableExtra("com.tortedex.beqbe.CUBE")).slug);
    }

    /** In the cube HomeActivity loads, the site's bare root opens in the browser; other links without a path stay. */
    @Test
    public void linksWithoutAPathInTheLoadedCubeOpenTheSiteOrStay() throws Exception {
        // Cube 200 is fetched through the service. After the server run HomeActivity has loaded
        // it, and ReflectionHelpers reads the private webView field by name.
        MyIntentService.startActionGetCube(app, 200);
        server.runStartedServices();
        WebView web = ReflectionHelpers.getField(home, "webView");
        WebViewClient client = shadowOf(web).getWebViewClient();
        // true means the client handled the URL itself: for the site root it starts an activity
        // whose data is that URL. false leaves loading to the WebView and starts nothing, as the
        // final null shows.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.cubeapp.example"));
        assertEquals("https://www.cubeapp.example", nextStarted().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(web, "https://elsewhere.example"));
        assertFalse(client.shouldOverrideUrlLoading(web, "about:blank"));
        assertNull(nextStarted());
    }

    @Test
    public void aGoogleAccountSignsInThroughTheSocialLogin() throws Exception {
        // What Google's sign-in activity hands back, built with the SDK's own JSON form of an account.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"g-4711\",\"email\":\"gil@mail.example\","
                + "\"displayName\":\"Gil Gómez\",\"expirationTime\":\"" + Long.MAX_VALUE / 1000 + "\","
                + "\"obfuscatedIdentifier\":\"g-4711\",\"grantedScopes\":[\"email\"],"
                + "\"photoUrl\":\"https://photos.example/gil.jpg\"}");
        // The account and a success status go under the extra keys the Google sign-in SDK reads
        // its result from.
        Intent result = new Intent().putExtra("googleSignInAccount", account)
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        // HomeActivity must turn the account into a User and start a service with it. peek reads
        // that intent without removing it, so runStartedServices can still run it.
        home.onActivityResult(9001, Activity.RESULT_OK, result);
        User sent = (User) shadowOf(app).peekNextStartedService().getSerializableExtra("com.tortedex.beqbe.USER");
        // The account's photo URL is copied into User.image before anything reaches the server.
        assertEquals("https://photos.example/gil.jpg", sent.image);
        server.runStartedServices();
        // The is_google_login flag together with a token shows that the social login path was
        // taken and succeeded.
        assertTrue(prefs().getBoolean("is_google_login", false));
        assertFalse(prefs().getString("auth_token", "").isEmpty());
        assertEquals(MainCubesActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
