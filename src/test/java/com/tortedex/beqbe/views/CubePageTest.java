/*
 * Robolectric tests for CubeActivityWebView that start the page against the StubServerRule server
 * and check three things: the HTML last given to loadDataWithBaseURL, the intents its
 * WebViewClient starts for links, and what the server holds afterwards. The helpers build on one
 * another: open starts the screen through ScreenSteps, html reads the rendered page, and link
 * sends a URL through the client and returns whatever screen it started. Queued intent services do
 * not run by themselves here. Each test therefore calls server.runStartedServices after any step
 * that queues one, before looking at the result.
 */
package com.tortedex.beqbe.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.tortedex.beqbe.views.ScreenSteps.api;
import static com.tortedex.beqbe.views.ScreenSteps.idle;
import static com.tortedex.beqbe.views.ScreenSteps.menu;
import static com.tortedex.beqbe.views.ScreenSteps.nextStarted;
import static com.tortedex.beqbe.views.ScreenSteps.share;
import static com.tortedex.beqbe.views.ScreenSteps.signInAsAna;
import static com.tortedex.beqbe.views.ScreenSteps.signInAsNewBea;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tortedex.beqbe.StubServerRule;
import com.tortedex.beqbe.controllers.CategoryStore;
import com.tortedex.beqbe.dialogs.NoticeDialog;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Categories;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.Ingredient;
import com.tortedex.beqbe.services.CubeActionsIntentService;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.MediaUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

/** The cube page (issue 7) against the stand-in server: what the WebView is given, what it starts. */
@RunWith(RobolectricTestRunner.class)
public class CubePageTest {
    /**
     * Base address of the site; the link and deep-link tests expect paths under it to open the
     * app's own cube or profile screens, and the bare base to go to an outside view.
     */
    private static final String SITE = "https://www.sample-site.example/";

    /**
     * Every API call and queued service in these tests reaches this rule's server;
     * server.get().baseUrl() gives its address for building file URLs.
     */
    @Rule
    public StubServerRule server = new StubServerRule();
    /**
     * Shared by all helpers; its shadow records started activities, granted permissions and
     * installed packages.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private CubeActivityWebView open(Intent intent) throws Exception {
        // Any activity the start itself records would otherwise be what nextStarted returns later,
        // so the queue is emptied right after.
        CubeActivityWebView page = ScreenSteps.start(server, CubeActivityWebView.class, intent);
        shadowOf(app).clearNextStartedActivities();
        return page;
    }

    private CubeActivityWebView open(int cubeId) throws Exception {
        // An id alone makes the page fetch the cube from the server, unlike the CUBE extra, which
        // hands over a whole Cube.
        return open(new Intent().putExtra("com.tortedex.beqbe.CUBE_ID", cubeId));
    }

    private static WebView web(CubeActivityWebView page) {
        return page.findViewById(R.id.web_view);
    }

    private static String html(CubeActivityWebView page) {
        // Only the latest loadDataWithBaseURL call is seen, so a page rendered twice shows its
        // second HTML.
        return shadowOf(web(page)).getLastLoadDataWithBaseURL().data;
    }

    private Intent link(CubeActivityWebView page, String url) throws Exception {
        WebViewClient client = shadowOf(web(page)).getWebViewClient();
        // Requiring true means every URL tried here is taken over by the app and never loaded
        // inside the WebView itself.
        assertTrue(client.shouldOverrideUrlLoading(web(page), url));
        // Site addresses are resolved by a server lookup before a screen starts, so queued
        // services must run before the started intent is read; nextStarted gives null when nothing
        // was started.
        server.runStartedServices();
        return nextStarted();
    }

    @Test
    public void viewCubeByIdShowsTheServersCube() throws Exception {
        // Categories are fetched and stored first so the page can turn the cube's category id into
        // the named "Travel" link.
        MyIntentService.startGetCategories(app);
        server.runStartedServices();
        CubeActivityWebView page = open(200);

        assertEquals("Sunrise over the bay", ((TextView) page.findViewById(R.id.action_bar_title)).getText().toString());
        String html = html(page);
        assertTrue(html.contains("<h5>The walk</h5><p>Leave before six and take the coast path east.</p>"));
        assertTrue(html.contains("class=\"carousel slide\""));
        // Image file ids reach the page as ".../api/file/<id>/convert" addresses, here for the
        // second photo of the cube's gallery.
        assertTrue(html.contains("api/file/seed-bay-2/convert"));
        assertTrue(html.contains("<a href=\"custom:///etiqueta-morning\">morning</a>"));
        assertTrue(html.contains("<a href=\"custom:///category-1\">Travel</a>"));
        assertTrue(html.contains("class=\"send-comment\""));
    }

    /** Every kind CubeHtmlBuilder handles, from a cube handed over in the CUBE extra. */
    @Test
    public void everyIngredientKindIsRendered() throws Exception {
        // a category named only in Portuguese
        CategoryStore.getInstance(app).saveCategories(new Gson().fromJson(
                "[{\"id\":9,\"name\":\"Fado\",\"translations\":{\"pt\":\"Fado\"}}]", Categories.class));
        // Single quotes are turned into double quotes at parse time so the JSON fits in Java
        // literals. The escaped \" pairs stay JSON escapes, which keeps the quotes inside the rrss
        // and link_preview texts, themselves JSON. The ids are meant to match: category 9 is the
        // one stored above, carousel element 9 is the gallery, and related-qubes element 8 is the
        // listing.
        String json = "{'name':'Kinds','category_ids':[9],'galleries':[{'gallery':{'id':9,'file_names':[{'fp_id':'g1'},{'fp_id':'g2'}]}}],"
                + "'listings':[{'listing':{'id':8,'qubes':[{'attached_qube':{'id':201,'name':'Street food guide','thumbnail':{'fp_id':'t'}}}]}}],"
                + "'ingredients':["
                + "{'kind':'text','text':'<b>plain</b>','position':1},"
                + "{'kind':'carousel','element_id':9,'position':2},"
                + "{'kind':'audio','text':'https://files.example/a.mp3','position':3},"
                + "{'kind':'music','text':'https://mixcloud.com/x','configs':{'url':'//www.mixcloud.com/widget/x'},'position':4},"
                + "{'kind':'slideshare','text':'s','configs':{'url':'//www.slideshare.net/slideshow/embed_code/1'},'position':5},"
                + "{'kind':'video','text':'https://www.youtube.com/watch?v=abc123&t=1','position':6},"
                + "{'kind':'video','text':'https://www.dailymotion.com/video/x7tgad0_clip','position':7},"
                + "{'kind':'video','text':'https://vimeo.com/76979871','position':8},"
                + "{'kind':'video','text':'fileid','configs':{'url':'poster1'},'position':9},"
                + "{'kind':'rrss','text':'[\\\"https://twitter.com/beqbe\\\",\\\"https://other.example/me\\\"]','position':10},"
                + "{'kind':'related-qubes','element_id':8,'position':11},"
                + "{'kind':'banner','configs':{'url':'shop.example','asset':{'fp_id':'b1'}},'position':12},"
                + "{'kind':'google_map','text':'<iframe src=\\\"https://maps.example/m\\\"></iframe>','position':13},"
                + "{'kind':'google_form','text':'<iframe src=\\\"https://forms.example/f\\\"></iframe>','position':14},"
                + "{'kind':'link_preview','text':'{\\\"url\\\":\\\"news.example/a\\\",\\\"description\\\":\\\"News\\\",\\\"imageUrl\\\":\\\"https://news.example/i.png\\\"}','position':15},"
                + "{'kind':'gotowebinar4','id':77,'position':16},"
                + "{'kind':'video','text':'https://youtu.be/def456?t=30','position':17},"
                + "{'kind':'music','text':'https://soundcloud.com/y','position':18},"
                + "{'kind':'slideshare','text':'t','configs':{},'position':19}]}";
        // Built locally and passed whole, so this test needs no server fetch for the cube.
        Cube cube = new Gson().fromJson(json.replace('\'', '"'), Cube.class);
        String html = html(open(new Intent().putExtra("com.tortedex.beqbe.CUBE", cube)));

        String[] expected = {"<b>plain</b>", "data-slide-to=\"1\"", "api/file/g2/convert",
                "<audio style=\"width:100%\" controls><source src=\"https://files.example/a.mp3\"",
                "src=\"https://www.mixcloud.com/widget/x\"", "src=\"https://www.slideshare.net/slideshow/embed_code/1\"",
                "custom:///category-9\">Fado</a>", "https://www.youtube.com/embed/abc123\"", "https://www.youtube.com/embed/def456\"", "https://www.dailymotion.com/embed/video/x7tgad0\"",
                "https://player.vimeo.com/video/76979871\"", "https://media-cdn.example/api/file/poster1/convert",
                "href=\"https://twitter.com/beqbe\"><i class=\"fa fa-stack-2x icon-twitter\">", "icon-link",
                "<div class=\"listings\">", "href=\"custom:///gotoqube-201\"", "<a href=\"http://shop.example\">",
                "api/file/b1/convert", "https://maps.example/m", "https://forms.example/f",
                "News<p></p><a href=\"http://news.example/a\">", "href=\"custom:///gotowebinar-77\" role=\"button\">Inscribirse al webinar"};
        for (String part : expected) {
            // The fragment is the failure message, so a failing run names the missing piece.
            assertTrue(part, html.contains(part));
        }
    }

    @Test
    public void pageLinksOpenTheirScreens() throws Exception {
        MyIntentService.startGetCategories(app);
        server.runStartedServices();
        CubeActivityWebView page = open(200);

        Intent intent = link(page, "custom:///gotoqube-201");
        assertEquals(CubeActivityWebView.class.getName(), intent.getComponent().getClassName());
        assertEquals(201, intent.getIntExtra("com.tortedex.beqbe.CUBE_ID", 0));
        intent = link(page, "custom:///gotoprofile-102");
        assertEquals(OtherProfileActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(102, intent.getIntExtra("com.tortedex.beqbe.USER_ID", 0));
        intent = link(page, "custom:///category-2");
        assertEquals(2, ((Category) intent.getSerializableExtra("com.tortedex.beqbe.CATEGORY")).id);
        // The space in the tag reaches the search screen as "+", so "red wine" is searched as
        // "red+wine".
        intent = link(page, "custom:///etiqueta-red wine");
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("red+wine", intent.getStringExtra("com.tortedex.beqbe.STRING_TO_SEARCH"));
        // A cube slug under SITE resolves through the server to the Cube itself (id 201), passed
        // in the CUBE extra rather than as an id.
        intent = link(page, SITE + "street-food-guide");
        assertEquals(201, ((Cube) intent.getSerializableExtra("com.tortedex.beqbe.CUBE")).id);
        intent = link(page, SITE + "p/ana-ruiz");
        assertEquals(OtherProfileActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(102, intent.getIntExtra("com.tortedex.beqbe.USER_ID", 0));
        // An address off the site is handed to ACTION_VIEW unchanged, as is the bare site address
        // checked next.
        intent = link(page, "https://elsewhere.example/page");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://elsewhere.example/page", intent.getDataString());
        assertEquals(SITE, link(page, SITE).getDataString());
        // "p" with no profile slug after it resolves to nothing, so no screen starts.
        assertNull(link(page, SITE + "p"));
        // With activity checking on, starting an intent nothing resolves throws; the test expects
        // the page to absorb that for the market: link and record no start.
        shadowOf(app).checkActivities(true);
        assertNull(link(page, "market://details?id=com.nothing.here"));
    }

    @Test
    public void commentIsPostedAndAddedToThePage() throws Exception {
        // Signed in, the page renders the comment box wired to the "ok" JavaScript interface
        // instead of the sign-in prompt.
        signInAsAna(server);
        CubeActivityWebView page = open(200);
        assertTrue(html(page).contains("ok.sendCommentToServer($('#user-com').val());"));
        assertTrue(html(page).contains("Ana Ruiz"));

        ((CubeActivityWebView.JsBridge) shadowOf(web(page)).getJavascriptInterface("ok")).sendCommentToServer("Lovely light");
        // The post finishes off the main thread, so the loop sleeps and idles the main looper, up
        // to 500 × 10 ms ≈ 5 s, until the page calls addMessageTolist.
        for (int i = 0; i < 500 && !"javascript:addMessageTolist()".equals(shadowOf(web(page)).getLastLoadedUrl()); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("javascript:addMessageTolist()", shadowOf(web(page)).getLastLoadedUrl());
        // A fresh page fetch shows a comment count of 1, which proves the comment was stored on
        // the server, not only drawn locally.
        assertTrue(html(open(200)).contains("ic_comments_off.png\"/><span>(1)</span>"));
    }

    @Test
    public void anEmptyCommentIsRefusedAndNotAddedToThePage() throws Exception {
        signInAsAna(server);
        CubeActivityWebView page = open(200);
        ((CubeActivityWebView.JsBridge) shadowOf(web(page)).getJavascriptInterface("ok")).sendCommentToServer("");
        // The same bounded wait, ended here by the first toast.
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(app.getString(R.string.error_posting_comment), ShadowToast.getTextOfLatestToast());
        // The refusal must not reach the page's list either.
        assertFalse("javascript:addMessageTolist()".equals(shadowOf(web(page)).getLastLoadedUrl()));
    }

    /** The owner back on the page from the editor sees the edit once the upload ends. */
    @Test
    public void anUploadedEditIsShownOnTheOwnersPage() throws Exception {
        signInAsAna(server);
        // Built through a controller, not ScreenSteps, so the same instance can be paused and
        // resumed and read again later.
        ActivityController<CubeActivityWebView> controller = Robolectric.buildActivity(CubeActivityWebView.class,
                new Intent(app, CubeActivityWebView.class).putExtra("com.tortedex.beqbe.CUBE_ID", 201)).setup();
        MyIntentService.startActionGetCube(app, 201);
        // runStartedServices with an action returns the intent that service produced; its CUBE
        // extra is the server's copy, edited below.
        Cube cube = (Cube) server.runStartedServices("com.tortedex.beqbe.services.action.GET_CUBE")
                .getSerializableExtra("com.tortedex.beqbe.CUBE");
        // Pausing and resuming takes the page through the path it follows when returning from the
        // editor, before the update is sent.
        controller.pause().resume();
        cube.ingredients.get(0).text = "Grilled corn at the harbour";
        // An empty file list means only the cube's fields are sent.
        CubeActionsIntentService.updateCube(app, cube, new ArrayList<>());
        server.runStartedServices();
        // The text is read from the same page instance, not a reopened one, so the page must have
        // re-rendered when the upload ended.
        assertTrue(html(controller.get()).contains("Grilled corn at the harbour"));
    }

    @Test
    public void signedOutCommentAsksToSignIn() throws Exception {
        CubeActivityWebView page = open(200);
        assertTrue(html(page).contains("ok.showLoginDialog();"));
        assertFalse(html(page).contains("sendCommentToServer"));

        ((CubeActivityWebView.JsBridge) shadowOf(web(page)).getJavascriptInterface("ok")).showLoginDialog();
        // Idling lets the dialog's fragment transaction commit before it is looked up by its "log
        // in" tag.
        idle();
        assertTrue(page.getSupportFragmentManager().findFragmentByTag("log in") instanceof NoticeDialog);
    }

    @Test
    public void saveAndUnsaveAreSeenInTheUsersBox() throws Exception {
        String token = signInAsAna(server);
        CubeActivityWebView page = open(200);
        // The id of the first box owned by user 102, the signed-in user in these tests; an
        // IndexOutOfBounds here means the user has no box.
        int box = api().getBoxesJson(102, token, "").execute().body().getAsJsonArray().get(0).getAsJsonObject().get("id").getAsInt();

        // The same button toggles saving: the first press puts cube 200 in the box and the second
        // takes it out, leaving "[]". Each press queues a service that must run before the box is
        // read.
        menu(page, R.id.btn_left);
        server.runStartedServices();
        assertTrue(api().getCreationsFromBox(box, token, "").execute().body().toString().contains("\"id\":200"));
        menu(page, R.id.btn_left);
        server.runStartedServices();
        assertEquals("[]", api().getCreationsFromBox(box, token, "").execute().body().toString());
    }

    @Test
    public void shareOpensEachAppAndIsRecorded() throws Exception {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // With the package installed, the share button targets it directly, which the package
        // check at the end relies on.
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        CubeActivityWebView page = open(200);
        String url = SITE + "sunrise-over-the-bay";
        // share presses one button and returns the intent it started, so started[i] lines up with
        // buttons[i].
        int[] buttons = {R.id.share_face, R.id.share_twitter, R.id.share_linkedin, R.id.share_whatsapp, R.id.share_beqbe};
        Intent[] started = new Intent[buttons.length];
        for (int i = 0; i < buttons.length; i++) {
            started[i] = share(page, buttons[i]);
        }

        assertEquals("com.facebook.FacebookActivity", started[0].getComponent().getClassName());
        assertTrue(started[1].getDataString().startsWith("https://twitter.com/intent/tweet?text="));
        assertTrue(started[1].getDataString().contains(url));
        assertTrue(started[2].getDataString().startsWith("https://www.linkedin.com/shareArticle?mini=true&url=" + url));
        assertEquals("com.whatsapp", started[3].getPackage());
        assertTrue(started[3].getStringExtra(Intent.EXTRA_TEXT).endsWith(url));
        assertEquals(Uri.parse("mailto:"), started[4].getData());
        assertEquals("Cubo de Beqbe: Sunrise over the bay", started[4].getStringExtra(Intent.EXTRA_SUBJECT));
        // Each press also queues a share record; five buttons give a shares_count of 5, which
        // holds only if the cube started with no shares.
        server.runStartedServices();
        JsonObject cube = api().getQubeByIdJson(200, null, "").execute().body().getAsJsonObject();
        assertEquals(5, cube.get("shares_count").getAsInt());
    }

    @Test
    public void deepLinkOpensTheCubeOrTheProfile() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "street-food-guide"));
        // Checks that the manifest routes site addresses to DeepLinksActivity before that screen
        // is exercised directly.
        assertEquals(DeepLinksActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        ScreenSteps.start(server, DeepLinksActivity.class, view);
        Intent intent = nextStarted();
        assertEquals(CubeActivityWebView.class.getName(), intent.getComponent().getClassName());
        assertEquals(201, intent.getIntExtra("com.tortedex.beqbe.CUBE_ID", 0));

        view = new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "p/beqbe-team"));
        ScreenSteps.start(server, DeepLinksActivity.class, view);
        intent = nextStarted();
        assertEquals(OtherProfileActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(100, intent.getIntExtra("com.tortedex.beqbe.USER_ID", 0));

        // Emptied so the null below reflects only the unknown slug.
        shadowOf(app).clearNextStartedActivities();
        ScreenSteps.start(server, DeepLinksActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "no-such-cube")));
        assertNull(nextStarted());
        assertEquals(app.getString(R.string.error_obtener_cubo), ShadowToast.getTextOfLatestToast());

        // Reset so the same message must be shown again for the bare "p" path, not be left over
        // from the slug above.
        ShadowToast.reset();
        ScreenSteps.start(server, DeepLinksActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "p")));
        assertNull(nextStarted());
        assertEquals(app.getString(R.string.error_obtener_cubo), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webinarButtonOpensTheServersJoinUrl() throws Exception {
        signInAsAna(server);
        CubeActivityWebView page = open(206);
        // Signed in on cube 206, the webinar ingredient renders this button text rather than the
        // one seen in everyIngredientKindIsRendered.
        assertTrue(html(page).contains("href=\"custom:///gotowebinar-309\" role=\"button\">Ir al webinar</a>"));

        // The join address comes from the server through the queued services link runs, not from
        // the page's HTML.
        Intent intent = link(page, "custom:///gotowebinar-309");
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://webinar.example/join/309", intent.getDataString());
    }

    /** A public cube in Food made by the signed-in user through the app's upload service. */
    private int create(String name, Ingredient ingredient) throws Exception {
        // A minimal cube: a name, privacy_level 3, category 2 as its only category and one
        // ingredient.
        Cube made = new Cube();
        made.name = name;
        made.privacy_level = 3;
        made.category_ids.add(2);
        made.ingredients.add(ingredient);
        CubeActionsIntentService.startCreateCube(app, made);
        // The id is read from the intent the create service produced; 0 means it carried no id.
        return server.runStartedServices(CubeActionsIntentService.ACTION_CUBE_CREATE).getIntExtra("com.tortedex.beqbe.CUBE_ID", 0);
    }

    /**
     * Only kind and text are set; position, gap and file paths keep their defaults.
     */
    private static Ingredient ingredient(String kind, String text) {
        Ingredient ing = new Ingredient();
        ing.kind = kind;
        ing.text = text;
        return ing;
    }

    @Test
    public void pageOfACreatorWithoutPictureListsASimilarCubeWithoutCover() throws Exception {
        // A newly signed-up user without a picture makes two cubes in the same category, so the
        // second can appear as similar on the first's page.
        signInAsNewBea(server);
        int first = create("Pan de pueblo", ingredient("text", "Harina y agua"));
        int second = create("Vino joven", ingredient("text", "Del año"));

        signInAsAna(server);
        String html = html(open(first));
        assertTrue(html.contains("href=\"custom:///gotoqube-" + second + "\""));
        // Both the cover-less similar cube and the creator with no picture fall back to this
        // default file id.
        assertTrue(html.contains("api/file/seed-default/convert"));
    }

    @Test
    public void anUploadedVideoPlaysFromTheFileHost() throws Exception {
        signInAsAna(server);
        Ingredient video = ingredient("video", null);
        // The clip is copied from a test resource into the app's files directory, since the upload
        // reads videoPath from disk.
        video.videoPath = new File(app.getFilesDir(), "clip.mp4").getPath();
        try (InputStream in = getClass().getResourceAsStream("/video_25s.mp4")) {
            Files.copy(in, new File(video.videoPath).toPath());
        }
        // filePath holds a still image saved beside the clip, uploaded along with it.
        video.filePath = MediaUtils.saveBitmap(Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888),
                new File(app.getFilesDir(), "still.jpg").getPath()).getPath();
        int id = create("Clip", video);

        // The file id is the one the server assigned to the uploaded asset, read from its own
        // JSON.
        String fileId = api().getQubeByIdJson(id, null, "").execute().body().getAsJsonObject().getAsJsonArray("ingredients")
                .get(0).getAsJsonObject().getAsJsonObject("asset").get("fp_id").getAsString();
        String address = server.get().baseUrl() + "files/api/file/" + fileId;
        // The page must play the clip from the file host's address; the two spaces before "/>"
        // match the markup as rendered.
        assertTrue(html(open(id)).contains("<source src=\"" + address + "\"  />"));
        try (InputStream in = new URL(address).openStream()) {
            // Downloading and comparing bytes proves the upload stored the clip unchanged.
            assertArrayEquals(Files.readAllBytes(new File(video.videoPath).toPath()), in.readAllBytes());
        }
    }
}
