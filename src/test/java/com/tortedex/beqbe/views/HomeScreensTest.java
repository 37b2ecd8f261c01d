/*
 * Checks the screens reached from the home grid against StubServerRule: the grid's rows and taps,
 * its cached copy, a stored private group, the cube menu signed in and signed out, the alerts
 * list, a push payload in the launch intent, and the profile hub's buttons. The static helpers
 * have package access so that other tests in the package can sign in, sign out, find views by
 * their text and check what was started. Each server step is followed by runStartedServices(),
 * which runs the services the step started. Views are located by their shown text through a
 * recursive walk of the view tree, not by id.
 */
package com.tortedex.beqbe.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.tortedex.beqbe.StubServerRule;
import com.tortedex.beqbe.controllers.AlertStore;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.services.CubeActionsIntentService;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.MediaTypes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The home grid, the cube menu, the alerts list, the push payload and the profile hub. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {
    /**
     * Extra key under which the started cube screen receives the cube id.
     */
    private static final String CUBE_ID = "com.tortedex.beqbe.CUBE_ID";

    @Rule
    public StubServerRule server = new StubServerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes the rule as a parameter, so any test class can sign in against its own stub server.
     */
    static void signIn(StubServerRule server, String email, String password) throws Exception {
        MyIntentService.startLogin(RuntimeEnvironment.getApplication(), email, password);
        server.runStartedServices();
    }

    /** What logging out leaves: no user id and no token. */
    static void signOut() {
        // Only the token and the user id are removed; other settings survive. commit() writes
        // synchronously, so the next screen built already reads the signed-out state.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyApp_Settings", 0).edit()
                .remove("auth_token").remove("com.tortedex.beqbe.USER_ID").commit();
    }

    /** Ana creates a cube only she may list (privacy_level 0). */
    static void anaCreatesAPrivateCube(StubServerRule server, String name) throws Exception {
        signIn(server, "ana@beqbe.example", "ana-secret");
        Cube cube = new Cube();
        cube.name = name;
        cube.description = "Only for members";
        cube.privacy_level = 0;
        cube.category_ids.add(2);
        // The cube is created while signed in; the started service runs before returning.
        CubeActionsIntentService.startCreateCube(RuntimeEnvironment.getApplication(), cube);
        server.runStartedServices();
    }

    /** Every view under root that shows exactly this text. */
    static List<View> withText(View root, String text) {
        List<View> found = new ArrayList<>();
        // contentEquals compares the shown characters with the wanted text. Any TextView
        // qualifies, EditText included, and matches are collected depth-first in tree order.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) found.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(withText(((ViewGroup) root).getChildAt(i), text));
            }
        }
        return found;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The need-login dialog on screen: its OK must lead to the sign-in screen. */
    static void assertNeedLoginLeadsHome(AppCompatActivity activity) {
        idle();
        // The dialog is looked up by its "log in" fragment tag, after idling so that a posted show
        // has already run.
        DialogFragment notice = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("log in");
        assertNotNull("no need-login dialog", notice);
        ((androidx.appcompat.app.AlertDialog) notice.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // getNextStartedActivity consumes that start, so a later check sees only starts made after
        // it.
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    static void assertOpensCube(Activity activity, int cubeId) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CubeActivityWebView.class.getName(), next.getComponent().getClassName());
        assertEquals(cubeId, next.getIntExtra(CUBE_ID, 0));
    }

    private static View tile(View root, String name) {
        // The first view showing the name is the tile's label; its parent holds the image that
        // takes the click.
        return ((View) withText(root, name).get(0).getParent()).findViewById(R.id.foreground_image);
    }

    @Test
    public void homeGridShowsTheServersRowsAndOpensACubeOrACategory() throws Exception {
        MainCubesActivity home = Robolectric.buildActivity(MainCubesActivity.class).setup().get();
        server.runStartedServices();
        View rows = home.findViewById(R.id.categories);
        // Each category must appear exactly once among the rows.
        for (String category : new String[]{"Travel", "Food", "Music", "Photography"}) {
            assertEquals(category, 1, withText(rows, category).size());
        }
        tile(rows, "Street food guide").performClick();
        assertOpensCube(home, 201);

        // The row is the title's parent. Its "more" button opens the category screen with category
        // id 2.
        View foodRow = (View) withText(rows, "Food").get(0).getParent();
        foodRow.findViewById(R.id.more).performClick();
        Intent category = shadowOf(home).getNextStartedActivity();
        assertEquals(CategoriesActivity.class.getName(), category.getComponent().getClassName());
        assertEquals(2, ((Category) category.getSerializableExtra("com.tortedex.beqbe.CATEGORY")).id);
    }

    @Test
    public void theGridIsCachedSoAStartWithoutTheServerStillShowsIt() throws Exception {
        // The first start fetches the grid; then the server is stopped. The second start must show
        // the rows from idling alone, and must still show them after the services run against the
        // stopped server.
        Robolectric.buildActivity(MainCubesActivity.class).setup();
        server.runStartedServices();
        server.get().stop();

        MainCubesActivity home = Robolectric.buildActivity(MainCubesActivity.class).setup().get();
        idle();
        assertEquals(1, withText(home.findViewById(R.id.categories), "Music").size());
        server.runStartedServices();
        assertEquals(1, withText(home.findViewById(R.id.categories), "Music").size());
    }

    @Test
    public void aStoredPrivateGroupIsTheGroupOfTheGridAfterARestart() throws Exception {
        app.getSharedPreferences("MyApp_Settings", 0).edit()
                .putString("com.tortedex.beqbe.USER_PRIVATE_GROUP", "campus-demo").commit();
        // The static is cleared so that only app.onCreate(), reading the stored value, can set the
        // group. The finally block clears it again for other tests.
        MediaTypes.privateGroup = "";
        try {
            app.onCreate();
            MainCubesActivity home = Robolectric.buildActivity(MainCubesActivity.class).setup().get();
            server.runStartedServices();
            assertEquals(1, withText(home.findViewById(R.id.categories), "Campus open day").size());
        } finally {
            MediaTypes.privateGroup = "";
        }
    }

    @Test
    public void aPrivateCubeWhileSignedOutAsksToLogIn() throws Exception {
        anaCreatesAPrivateCube(server, "Members tapas");
        MainCubesActivity home = Robolectric.buildActivity(MainCubesActivity.class).setup().get();
        server.runStartedServices();
        // Signing out after the grid has loaded means the tap, and not the loading, meets the
        // signed-out state.
        signOut();
        tile(home.findViewById(R.id.categories), "Members tapas").performClick();
        assertNeedLoginLeadsHome(home);
    }

    @Test
    public void theMenuOpensAlertsSignedInAndAsksToLogInSignedOut() throws Exception {
        signIn(server, "ana@beqbe.example", "ana-secret");
        for (boolean signedIn : new boolean[]{true, false}) {
            if (!signedIn) signOut();
            MainCubesActivity home = Robolectric.buildActivity(MainCubesActivity.class).setup().get();
            View menu = home.findViewById(R.id.relParentCube);
            // All ten faces are hidden while the menu is closed and shown once the joystick is
            // tapped. isShown also requires every ancestor to be visible.
            int[] faces = {R.id.btn_alerts, R.id.btn_msgs, R.id.btn_top, R.id.btn_search, R.id.btn_left, R.id.btn_close,
                    R.id.btn_agenda, R.id.btn_back, R.id.btn_categories, R.id.btn_profile};
            for (int face : faces) {
                assertFalse("closed menu shows a face", menu.findViewById(face).isShown());
            }
            menu.findViewById(R.id.closed_joystick).performClick();
            idle();
            for (int face : faces) {
                assertTrue("open menu hides a face", menu.findViewById(face).isShown());
            }
            menu.findViewById(R.id.btn_alerts).performClick();
            if (signedIn) {
                assertEquals(AlertsActivity.class.getName(),
                        shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            } else {
                assertNeedLoginLeadsHome(home);
            }
            // Drains the main looper before the next round builds a new screen.
            idle();
        }
    }

    @Test
    public void theAlertsListOpensAnAlertsCubeAndMarksItRead() throws Exception {
        signIn(server, "ana@beqbe.example", "ana-secret");
        // One account saves cube 200 and a second account then signs in, so the alert reaches the
        // cube's owner.
        MyIntentService.startActionSaveCube(app, 200);
        server.runStartedServices();
        signIn(server, "team@beqbe.example", "beqbe-team");

        AlertsActivity alerts = Robolectric.buildActivity(AlertsActivity.class).setup().get();
        server.runStartedServices();
        List<View> rows = withText(alerts.findViewById(R.id.alerts_list), "Ana Ruiz saved your cube");
        assertEquals(1, rows.size());
        assertEquals(1, AlertStore.getInstance(app).getUnreadCount());
        ((View) rows.get(0).getParent().getParent()).performClick();
        assertOpensCube(alerts, 200);
        assertEquals(0, AlertStore.getInstance(app).getUnreadCount());
    }

    @Test
    public void aPushPayloadInTheLaunchIntentOpensItsCube() {
        Intent launch = new Intent(app, MainCubesActivity.class)
                .putExtra("message", "{\"id\":7,\"text\":\"New jazz\",\"unread\":true,\"attached_qube\":{\"id\":204}}");
        MainCubesActivity home = Robolectric.buildActivity(MainCubesActivity.class, launch).setup().get();
        assertOpensCube(home, 204);
        assertTrue(home.isFinishing());
        assertEquals("New jazz", AlertStore.getInstance(app).getAlerts().get(0).text);
    }

    @Test
    public void theProfileHubStartsEachOfItsScreens() throws Exception {
        signIn(server, "ana@beqbe.example", "ana-secret");
        Intent open = new Intent(app, ProfileActivityMain.class).putExtra("com.tortedex.beqbe.IS_MINE", true);
        ProfileActivityMain hub = Robolectric.buildActivity(ProfileActivityMain.class, open).setup().get();
        server.runStartedServices();
        assertEquals("Ana Ruiz", ((TextView) hub.findViewById(R.id.user_name)).getText().toString());

        // Each entry holds a button id, the expected screen, and a boolean extra that must be
        // true, or null for none.
        Object[][] buttons = {
                {R.id.creationsRelParent, ProfileActivityCreations.class, "com.tortedex.beqbe.IS_MINE"},
                {R.id.collectionsRelParent, ProfileActivity2.class, "com.tortedex.beqbe.IS_MINE"},
                {R.id.seguidoresRelParent, ProfileActivityFollowers.class, "com.tortedex.beqbe.IS_MINE"},
                {R.id.seguidosRelParent, ProfileActivityFollowed.class, "com.tortedex.beqbe.IS_MINE"},
                {R.id.createPhotoBtn, CubeFragmentActivity.class, "open_camera"},
                {R.id.createVideoBtn, CubeFragmentActivity.class, "isVideo"},
                {R.id.createAudioBtn, CubeFragmentActivity.class, "open_audio"},
                {R.id.createTextBtn, CubeFragmentActivity.class, "open_text"},
                {R.id.editProfileBtn, EditProfileActivity.class, null},
                {R.id.contactsBtn, ContactsActivity.class, null},
                {R.id.notificationsBtn, NotificationsActivity.class, null},
                {R.id.languageBtn, SelectLanguageActivity.class, null}};
        for (Object[] b : buttons) {
            hub.findViewById((Integer) b[0]).performClick();
            Intent next = shadowOf(hub).getNextStartedActivity();
            assertEquals(((Class<?>) b[1]).getName(), next.getComponent().getClassName());
            if (b[2] != null) assertTrue((String) b[2], next.getBooleanExtra((String) b[2], false));
        }
        // No start is left over, so each click started exactly one screen.
        assertNull(shadowOf(hub).getNextStartedActivity());

        // A copy of the opening intent with go_to_creations added makes the hub start the
        // creations screen during setup.
        ProfileActivityMain toCreations = Robolectric.buildActivity(ProfileActivityMain.class,
                new Intent(open).putExtra("go_to_creations", true)).setup().get();
        assertEquals(ProfileActivityCreations.class.getName(),
                shadowOf(toCreations).getNextStartedActivity().getComponent().getClassName());
    }
}
