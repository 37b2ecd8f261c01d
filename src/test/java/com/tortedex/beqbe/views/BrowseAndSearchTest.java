/*
 * Drives CategoriesActivity, MainCubesActivity and SearchActivity through Robolectric against the
 * rule's server. After each screen starts or a button is clicked, the tests run the services it
 * queued and then read the shown views. List cells are found by their text and walked up to the
 * RecyclerView. Navigation is checked through the next started activity, which Robolectric records
 * but does not launch, so the next screen is built from that intent by hand.
 */
package com.tortedex.beqbe.views;

import static com.tortedex.beqbe.views.HomeScreensTest.idle;
import static com.tortedex.beqbe.views.HomeScreensTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.AnalyticsApplication;
import com.tortedex.beqbe.StubServerRule;
import com.tortedex.beqbe.controllers.CategoryStore;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.services.MyIntentService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Browsing a category, the agenda and the search screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BrowseAndSearchTest {
    /**
     * Every test gets a fresh server from this rule; the screens' service calls only produce data
     * after runStartedServices.
     */
    @Rule
    public StubServerRule server = new StubServerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    /** The list cell (a direct child of the list) that shows this text. */
    private static View cell(View list, String text) {
        // Takes the first view with the text and climbs its parents to the RecyclerView's direct
        // child. If no view has the text, get(0) throws; if the view is not inside a RecyclerView,
        // the climb fails on a non-View or null parent.
        View v = withText(list, text).get(0);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    private static String shown(View root, int id) {
        // Throws if the id is missing from root or is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The categories fetched; the intent that opens the Music category (3). */
    private Intent openMusic() throws Exception {
        // Categories must be fetched and the services run before CategoryStore is asked for
        // category 3.
        MyIntentService.startGetCategories(app);
        server.runStartedServices();
        return new Intent(app, CategoriesActivity.class)
                .putExtra("com.tortedex.beqbe.CATEGORY", CategoryStore.getInstance(app).getCategory(3));
    }

    @Test
    public void aCategoryShowsItsHeaderAndCubesAndItsChildButtonsBrowseOn() throws Exception {
        Intent open = openMusic();
        // setup() drives the activity to resumed, which queues its fetches; the next call runs
        // them so the header and cubes are filled.
        CategoriesActivity screen = Robolectric.buildActivity(CategoriesActivity.class, open).setup().get();
        server.runStartedServices();
        View header = screen.findViewById(R.id.category_header);
        View cubes = screen.findViewById(R.id.cubes);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals("Music", shown(header, R.id.name));
        // A top-level category has no parent, so the parent label stays hidden.
        assertEquals(View.GONE, header.findViewById(R.id.parent).getVisibility());
        assertEquals(1, withText(cubes, "Acoustic session").size());
        assertEquals(1, withText(cubes, "Jazz night").size());

        // The child button switches the same screen to the subcategory: the header now shows its
        // parent, and cubes outside it disappear.
        withText(header, "Jazz").get(0).performClick();
        server.runStartedServices();
        assertEquals("Jazz", shown(header, R.id.name));
        assertEquals("Music", shown(header, R.id.parent));
        assertEquals(View.VISIBLE, header.findViewById(R.id.parent).getVisibility());
        assertEquals(0, withText(cubes, "Acoustic session").size());
        assertEquals(1, withText(cubes, "Jazz night").size());
    }

    @Test
    public void theMenusCategoriesButtonOpensTheGroupsCategory() throws Exception {
        MyIntentService.startGetCategories(app);
        server.runStartedServices();
        MainCubesActivity home = Robolectric.buildActivity(MainCubesActivity.class).setup().get();
        // The categories button lives inside the relParentCube layout, so it is looked up there.
        home.findViewById(R.id.relParentCube).findViewById(R.id.btn_categories).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        CategoriesActivity screen = Robolectric.buildActivity(CategoriesActivity.class, next).setup().get();
        server.runStartedServices();
        // The menu's button opens the groups category, whose header reads "Beqbe picks".
        assertEquals("Beqbe picks", shown(screen.findViewById(R.id.category_header), R.id.name));
        assertEquals(1, withText(screen.findViewById(R.id.cubes), "Sunrise over the bay").size());
    }

    @Test
    public void theAgendaListsUpcomingEventsWithTheirDates() throws Exception {
        // The GET_AGENDA action makes the screen show the agenda instead of a category, so the
        // header stays hidden and the bar shows the agenda title.
        Intent open = new Intent(app, CategoriesActivity.class).setAction("com.tortedex.beqbe.services.action.GET_AGENDA");
        CategoriesActivity screen = Robolectric.buildActivity(CategoriesActivity.class, open).setup().get();
        server.runStartedServices();
        assertEquals(View.GONE, screen.findViewById(R.id.category_header).getVisibility());
        assertEquals(app.getString(R.string.agenda), shown(screen.findViewById(R.id.action_bar), R.id.action_bar_title));
        View cubes = screen.findViewById(R.id.cubes);
        // The hour cell holds the time and the date on two lines, HH:mm then dd/MM/yyyy.
        assertEquals("21:00\n14/03/2030", shown(cell(cubes, "Jazz night"), R.id.hour));
        assertEquals("19:30\n21/06/2030", shown(cell(cubes, "Acoustic session"), R.id.hour));
        // A cube without an upcoming event must not appear in the agenda.
        assertEquals(0, withText(cubes, "Street food guide").size());
    }

    @Test
    public void theOpenCategoriesScreenShowsTheAgendaItIsSentNext() throws Exception {
        Intent open = openMusic();
        ActivityController<CategoriesActivity> screen = Robolectric.buildActivity(CategoriesActivity.class, open).setup();
        server.runStartedServices();
        // newIntent hands the agenda action to the running screen, which must switch in place
        // rather than keep showing Music.
        screen.newIntent(new Intent(app, CategoriesActivity.class).setAction("com.tortedex.beqbe.services.action.GET_AGENDA"));
        server.runStartedServices();
        assertEquals(app.getString(R.string.agenda), shown(screen.get().findViewById(R.id.action_bar), R.id.action_bar_title));
        assertEquals(View.GONE, screen.get().findViewById(R.id.category_header).getVisibility());
    }

    @Test
    public void aSearchGivesCubesAndProfilesAndIsTracked() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.cubeSearchEdit)).setText("food");
        search.findViewById(R.id.cubeSearchBtn).performClick();
        server.runStartedServices();
        // "&ec" and "&ea" are the analytics event category and event action keys of the first hit
        // the tracker recorded.
        Map<String, String> hit = ((AnalyticsApplication) app).getDefaultTracker().getSentHits().get(0);
        assertEquals("Action", hit.get("&ec"));
        assertEquals("Busqueda", hit.get("&ea"));

        View results = search.findViewById(R.id.customGrid);
        // A profile result opens DeepLinksActivity with the search profile URL built from the
        // profile's slug.
        cell(results, "Ana Ruiz").performClick();
        Intent profile = shadowOf(search).getNextStartedActivity();
        assertEquals(DeepLinksActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(String.format(app.getString(R.string.profile_preurl_search), "ana-ruiz"), profile.getDataString());

        cell(results, "Street food guide").performClick();
        // A cube result must open cube 201; HomeScreensTest.assertOpensCube checks the started
        // intent.
        HomeScreensTest.assertOpensCube(search, 201);
    }

    /** Each search asks for its next page once its first one is shown whole, until a page is empty. */
    @Test
    public void searchesFromTheFieldLoadTheirFurtherPages() throws Exception {
        List<Intent> answers = new ArrayList<>();
        // The receiver is registered before the screen exists, so every SEARCH broadcast, first
        // pages and further ones, is counted.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, new IntentFilter("com.tortedex.beqbe.services.action.SEARCH"));
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        for (String term : new String[]{"food", "the"}) {
            ((EditText) search.findViewById(R.id.cubeSearchEdit)).setText(term);
            search.findViewById(R.id.cubeSearchBtn).performClick();
            server.runStartedServices();
        }
        // Two terms giving four broadcasts means each search produced exactly two pages of answers
        // with this seed; changing the seeded results changes this count.
        assertEquals(4, answers.size());
    }

    @Test
    public void aSearchOpenedWithATermThatFindsNothingShowsTheEmptyState() throws Exception {
        // A term passed in the extra starts the search as soon as the screen opens, without the
        // button.
        Intent open = new Intent(app, SearchActivity.class).putExtra("com.tortedex.beqbe.STRING_TO_SEARCH", "zeppelin");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, open).setup().get();
        server.runStartedServices();
        // With no results, the empty-state text shows and the grid is hidden.
        assertEquals(View.VISIBLE, search.findViewById(R.id.noResultsTxt).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.customGrid).getVisibility());
    }

    @Test
    public void aPrivateResultWhileSignedOutAsksToLogIn() throws Exception {
        // The private cube is created while Ana is signed in; signing out after the results load
        // leaves it in the list while the click happens signed out.
        HomeScreensTest.anaCreatesAPrivateCube(server, "Members tapas");
        Intent open = new Intent(app, SearchActivity.class).putExtra("com.tortedex.beqbe.STRING_TO_SEARCH", "members");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, open).setup().get();
        server.runStartedServices();
        HomeScreensTest.signOut();
        cell(search.findViewById(R.id.customGrid), "Members tapas").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle() lets the work queued by the dialog's button run before the next started activity
        // is read.
        idle();
        assertEquals(HomeActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }
}
