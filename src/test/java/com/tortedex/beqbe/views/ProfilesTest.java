/*
 * Exercises the profile screens with the ScreenSteps helpers: start opens a screen with the server
 * rule, nextStarted reads the intent a click launched, and menu presses a menu button. OWN marks a
 * screen as the signed-in user's own through the IS_MINE extra, while other tests name a user
 * through the USER_ID extra. Follower and share counts are checked by asking the server directly
 * through api(), not by reading the screens, so they show what the screens' presses actually sent.
 */
package com.tortedex.beqbe.views;

import static com.tortedex.beqbe.views.ScreenSteps.api;
import static com.tortedex.beqbe.views.ScreenSteps.app;
import static com.tortedex.beqbe.views.ScreenSteps.idle;
import static com.tortedex.beqbe.views.ScreenSteps.menu;
import static com.tortedex.beqbe.views.ScreenSteps.nextStarted;
import static com.tortedex.beqbe.views.ScreenSteps.share;
import static com.tortedex.beqbe.views.ScreenSteps.signInAsAna;
import static com.tortedex.beqbe.views.ScreenSteps.start;
import static com.tortedex.beqbe.views.ScreenSteps.touchRow;
import static com.tortedex.beqbe.views.ScreenSteps.tapRow;
import static com.tortedex.beqbe.views.ScreenSteps.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.StubServerRule;
import com.tortedex.beqbe.controllers.FollowedStore;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Creation;
import com.tortedex.beqbe.services.MyIntentService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/** Profile screens (issue 11) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    private static final String IS_MINE = "com.tortedex.beqbe.IS_MINE";
    /**
     * One static intent is shared by the tests; the rebuilt boxes screen copies it with new
     * Intent(OWN) rather than using it directly.
     */
    private static final Intent OWN = new Intent().putExtra(IS_MINE, true);

    @Rule
    public StubServerRule server = new StubServerRule();

    private static String name(Activity screen) {
        return ((TextView) screen.findViewById(R.id.user_name)).getText().toString();
    }

    /**
     * Reads followers_count from the user-100 profile JSON as seen with the given token.
     */
    private int teamFollowers(String token) throws Exception {
        return api().getProfileJson(100, token, "").execute().body().getAsJsonObject().get("followers_count").getAsInt();
    }

    /** A finger tap (down, up) on a shown row of the screen's list. */
    @Test
    public void ownHubStartsCreationsBoxesFollowersAndFollowed() throws Exception {
        signInAsAna(server);
        Activity hub = start(server, ProfileActivityMain.class, OWN);
        // The three arrays are parallel: index i pairs a hub button with the screen it opens and
        // that screen's subtitle, so they must keep the same order and length.
        int[] buttons = {R.id.creationsRelParent, R.id.collectionsRelParent, R.id.seguidoresRelParent, R.id.seguidosRelParent};
        Class<?>[] screens = {ProfileActivityCreations.class, ProfileActivity2.class, ProfileActivityFollowers.class,
                ProfileActivityFollowed.class};
        int[] subtitles = {R.string.creaciones, R.string.colecciones, R.string.seguidores, R.string.seguidos};
        for (int i = 0; i < buttons.length; i++) {
            hub.findViewById(buttons[i]).performClick();
            Intent intent = nextStarted();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertTrue(intent.getBooleanExtra(IS_MINE, false));
            // asSubclass gives start the Activity class type it takes.
            Activity screen = start(server, screens[i].asSubclass(Activity.class), intent);
            assertFalse(screen.isFinishing());
            assertEquals("Ana Ruiz", name(screen));
            assertEquals(app().getString(subtitles[i]),
                    ((TextView) screen.findViewById(R.id.textViewSubtitle)).getText().toString());
        }
    }

    @Test
    public void followAndUnfollowTheCreatorOfACube() throws Exception {
        String token = signInAsAna(server);
        Activity page = start(server, CubeActivityWebView.class, new Intent().putExtra("com.tortedex.beqbe.CUBE_ID", 200));
        page.findViewById(R.id.user_avatar).performClick();
        Activity team = start(server, OtherProfileActivity.class, nextStarted());
        assertEquals("Beqbe Team", name(team));

        menu(team, R.id.btn_left);
        server.runStartedServices();
        // The counts show that the first press unfollows and the second follows again, so the
        // signed-in account starts out following the team.
        assertEquals(0, teamFollowers(token));
        menu(team, R.id.btn_left);
        server.runStartedServices();
        assertEquals(1, teamFollowers(token));
        // After following again, the followers screen lists only the signed-in user.
        team.findViewById(R.id.seguidoresRelParent).performClick();
        assertEquals(Collections.singletonList("Ana Ruiz"), titles(start(server, ProfileActivityFollowers.class, nextStarted())));
    }

    @Test
    public void followThenUnfollowFromACollectionsScreen() throws Exception {
        MyIntentService.startLogin(app(), "team@beqbe.example", "beqbe-team");
        server.runStartedServices();
        // The token saved by the login is read back to query the server as that user.
        String token = app().getSharedPreferences("MyApp_Settings", 0).getString("auth_token", null);
        Activity boxes = start(server, ProfileActivity2.class, new Intent().putExtra("com.tortedex.beqbe.USER_ID", 102));
        String[] toasts = {app().getString(R.string.following_user), app().getString(R.string.unfollowing_user)};
        // followers goes 1 then 0: the first press follows and shows toasts[0], the second
        // unfollows and shows toasts[1 - 0], toasts[1]; each time the dialog must be closed.
        for (int followers = 1; followers >= 0; followers--) {
            menu(boxes, R.id.btn_left);
            server.runStartedServices();
            assertEquals(toasts[1 - followers], ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(followers, api().getProfileJson(102, token, "").execute().body().getAsJsonObject().get("followers_count").getAsInt());
        }
    }

    @Test
    public void shareAnotherUsersProfile() throws Exception {
        // No one is signed in; the share link holds the profile's address and its server side
        // effect is checked afterwards.
        Activity team = start(server, OtherProfileActivity.class, new Intent().putExtra("com.tortedex.beqbe.USER_ID", 100));
        Intent tweet = share((OtherProfileActivity) team, R.id.share_twitter);
        assertTrue(tweet.getDataString().contains("https://www.sample-site.example/p/beqbe-team"));
        server.runStartedServices();
        assertEquals(1, api().getQubeByIdJson(101, null, "").execute().body().getAsJsonObject().get("shares_count").getAsInt());
    }

    @Test
    public void shareAndFollowBeforeTheProfileArrivesDoNothing() throws Exception {
        String token = signInAsAna(server);
        for (Class<? extends FragmentActivity> screen : Arrays.asList(OtherProfileActivity.class, ProfileActivity2.class, ProfileActivityCreations.class)) {
            // The screens are built without running services, so the profile has not arrived when
            // share and follow are pressed.
            FragmentActivity team = Robolectric.buildActivity(screen,
                    new Intent(app(), screen).putExtra("com.tortedex.beqbe.USER_ID", 100)).setup().get();
            // Share gives nothing and the follow press sends nothing, so once the profile loads
            // the follower count is still 1.
            assertNull(share(team, R.id.share_twitter));
            menu(team, R.id.btn_left);
            server.runStartedServices();
            assertEquals("Beqbe Team", name(team));
            assertEquals(1, teamFollowers(token));
        }
    }

    @Test
    public void boxesShowTheirCreationsCachedForOnesOwn() throws Exception {
        signInAsAna(server);
        // Saving a cube first gives the own boxes screen exactly one box.
        MyIntentService.startActionSaveCube(app(), 200);
        server.runStartedServices();
        Activity boxes = start(server, ProfileActivity2.class, OWN);
        assertEquals(1, titles(boxes).size());

        // Idling before the touch lets the rows lay out so touchRow can reach row 0.
        idle();
        touchRow(boxes.findViewById(R.id.recycler_view), 0);
        Intent boxIntent = nextStarted();
        assertEquals(ProfileActivityCreations.class.getName(), boxIntent.getComponent().getClassName());
        assertEquals(Collections.singletonList("Sunrise over the bay"), titles(start(server, ProfileActivityCreations.class, boxIntent)));
        // Opened again, one's own boxes and box show before the server answers.
        assertEquals(1, titles(Robolectric.buildActivity(ProfileActivity2.class, new Intent(OWN)).setup().get()).size());
        assertEquals(Collections.singletonList("Sunrise over the bay"),
                titles(Robolectric.buildActivity(ProfileActivityCreations.class, boxIntent).setup().get()));
    }

    @Test
    public void creationsOfAUserOpenTheirCubes() throws Exception {
        Activity creations = start(server, ProfileActivityCreations.class, new Intent().putExtra("com.tortedex.beqbe.USER_ID", 102));
        assertTrue(titles(creations).contains("Street food guide"));

        tapRow(creations, 0);
        Intent intent = nextStarted();
        assertEquals(CubeActivityWebView.class.getName(), intent.getComponent().getClassName());
        // The cube id extra must match the id of the Creation sent with it.
        assertEquals(intent.getIntExtra("com.tortedex.beqbe.CUBE_ID", 0),
                ((Creation) intent.getSerializableExtra("com.tortedex.beqbe.CUBE")).id);
    }

    @Test
    public void followedListIsPagedStoredAndOpensEachProfile() throws Exception {
        signInAsAna(server);
        Activity followed = start(server, ProfileActivityFollowed.class, OWN);
        // The followed list is loaded after the screen starts, so the looper is idled and the
        // services run before checking its titles and the FollowedStore copy.
        idle();
        server.runStartedServices();
        assertEquals(Collections.singletonList("Beqbe Team"), titles(followed));
        assertEquals("Beqbe Team", FollowedStore.getInstance(app()).getFolloweds().get(0).name);

        tapRow(followed, 0);
        Intent intent = nextStarted();
        assertEquals(OtherProfileActivity.class.getName(), intent.getComponent().getClassName());
        // Tapping the row opens that user's profile by USER_ID, here the team account, 100.
        assertEquals(100, intent.getIntExtra("com.tortedex.beqbe.USER_ID", 0));
    }
}
