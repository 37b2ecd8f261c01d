/*
 * Exercises finding friends under Robolectric with StubServerRule as the backend. A
 * ContentProvider registered under the contacts authority serves a fixed address book, and the
 * team account signs in before each test. The tests then go from the hub's buttons through
 * ContactsActivity, InviteContactsActivity and NotificationsActivity. Work that the screens hand
 * to services runs only when server.runStartedServices is called, so each test decides when
 * replies arrive. MediaTypes.privateGroup is reset after every test, and the contact and
 * email-response stores are reset before each one.
 */
package com.tortedex.beqbe.views;

import static com.tortedex.beqbe.views.UserActions.dialog;
import static com.tortedex.beqbe.views.UserActions.ok;
import static com.tortedex.beqbe.views.UserActions.ownHub;
import static com.tortedex.beqbe.views.UserActions.started;
import static com.tortedex.beqbe.views.UserActions.tap;
import static com.tortedex.beqbe.views.UserActions.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.tortedex.beqbe.StubServerRule;
import com.tortedex.beqbe.controllers.ContactStore;
import com.tortedex.beqbe.controllers.EmailResponseStore;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.retrofit.ApiFactory;
import com.tortedex.beqbe.retrofit.BeqbeClient;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Issue 14: find friends among the phone's contacts, invite the others, notification settings. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    @Rule
    public StubServerRule server = new StubServerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    /** The phone's address book: three people, one email each; Ana has an account, the others not. */
    public static class AddressBook extends ContentProvider {
        /**
         * Each row is id, display name and email, in the same order as the cursor columns built in
         * query.
         */
        private static final String[][] PEOPLE = {
                {"1", "Ana Ruiz", "ana@beqbe.example"}, {"2", "Carla Vidal", "carla@mail.example"},
                {"3", "Dani Soto", "dani@mail.example"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Two kinds of query are answered: on the email URI only the person whose id equals
            // the first selection argument is returned, and any other URI returns all three. For
            // example, args {"2"} on the email URI yields only the second row.
            boolean emails = uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI);
            // The same three columns are returned whatever projection the caller asks for.
            MatrixCursor rows = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA});
            for (String[] person : PEOPLE) {
                if (!emails || person[0].equals(args[0])) {
                    rows.addRow(person);
                }
            }
            return rows;
        }

        @Override
        public boolean onCreate() {
            // Reports the provider as loaded; the write operations below change nothing and report
            // no rows.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The team account signs in on a phone with that address book and READ_CONTACTS granted. */
    @Before
    public void signInOnAPhoneWithContacts() throws Exception {
        ScreenSteps.forget(ContactStore.class, EmailResponseStore.class);
        // Registering under ContactsContract.AUTHORITY routes the app's contact queries to
        // AddressBook.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The login is sent as a started service; running the started services performs it, so the
        // account is signed in before any test body runs.
        MyIntentService.startLogin(app, "team@beqbe.example", "beqbe-team");
        server.runStartedServices();
    }

    @After
    public void noGroup() {
        // privateGroup is a static field that one test sets, so it is put back to empty after
        // every test.
        MediaTypes.privateGroup = "";
    }

    /**
     * Opens ContactsActivity with the intent that the hub's contactsBtn starts. It then runs the
     * services that the screen started, so the list is filled from the server before it is
     * returned.
     */
    private ContactsActivity findFriends() throws Exception {
        Intent intent = started(ownHub(server).get(), R.id.contactsBtn);
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, intent).setup().get();
        server.runStartedServices();
        return contacts;
    }

    @Test
    public void contactsWithAnAccountCanBeFollowedAndTheRestGoOnToInvites() throws Exception {
        ContactsActivity contacts = findFriends();
        RecyclerView list = contacts.findViewById(R.id.contacts_recycler);
        // Only the contact who has an account is listed; the other two are not shown on this
        // screen.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Ana Ruiz", ((TextView) list.getChildAt(0).findViewById(R.id.friendNameTxt)).getText().toString());
        // Tapping the row selects that contact, and sendInvites then sends the follow through a
        // service.
        tapRow(list, 0);
        tap(contacts.findViewById(R.id.sendInvites));
        server.runStartedServices();

        // The token saved by the login in beforehand is reused to query the server directly.
        String token = app.getSharedPreferences("MyApp_Settings", 0).getString("auth_token", "");
        BeqbeClient client = ApiFactory.create(BeqbeClient.class, null);
        // Checks on the server that the listed profile now reports being followed by the signed-in
        // account.
        assertTrue(client.getProfileJson(102, token, "").execute().body().getAsJsonObject().get("followed_by_profile").getAsBoolean());
        // Confirming the dialog moves on to the invites screen, and the two contacts without an
        // account remain in the store's invite list.
        tap(ok(dialog(contacts, "CONFIRM_DIALOG")));
        Intent invites = shadowOf(contacts).getNextStartedActivity();
        assertEquals(InviteContactsActivity.class.getName(), invites.getComponent().getClassName());
        assertEquals(2, EmailResponseStore.getInstance(app).getCanInviteList().size());
    }

    @Test
    public void theFollowProgressStaysUntilTheLastFollowIsAnswered() throws Exception {
        // A second account is created first. Signing in again as the team and adding that
        // account's email through startGetContactsFromPhone gives the contacts screen two
        // followable rows.
        ScreenSteps.signInAsNewBea(server);
        signInOnAPhoneWithContacts();
        MyIntentService.startGetContactsFromPhone(app, new ArrayList<>(List.of("bea@beqbe.example")));
        server.runStartedServices();
        ContactsActivity contacts = findFriends();
        assertEquals(2, ((RecyclerView) contacts.findViewById(R.id.contacts_recycler)).getAdapter().getItemCount());
        // Both rows are selected and sent together, which starts more than one service intent.
        tap(contacts.findViewById(R.id.btnSelect));
        tap(contacts.findViewById(R.id.sendInvites));
        Dialog progress = ShadowDialog.getLatestDialog();

        // The first started service is taken off the queue before the rest run, so one follow
        // stays unanswered and the progress dialog must still be showing. Starting that service
        // afterwards answers the last follow, and only then does the dialog close.
        Intent heldBack = shadowOf(app).getNextStartedService();
        server.runStartedServices();
        assertTrue(progress.isShowing());
        app.startService(heldBack);
        server.runStartedServices();
        assertFalse(progress.isShowing());
        tap(ok(dialog(contacts, "CONFIRM_DIALOG")));
        assertEquals(InviteContactsActivity.class.getName(), shadowOf(contacts).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickedEmailsAreInvitedAndWithNonePickedNothingIsSent() throws Exception {
        // btnSaltar on the contacts screen starts the invites screen; the same intent is reused
        // for a second screen below.
        Intent intent = started(findFriends(), R.id.btnSaltar);
        InviteContactsActivity invites = Robolectric.buildActivity(InviteContactsActivity.class, intent).setup().get();
        // With nothing picked, sending starts no service and only closes the screen.
        tap(invites.findViewById(R.id.sendInvites));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(invites.isFinishing());

        // This is a fresh screen built from the same intent, and row 0 holds the first contact who
        // can be invited.
        invites = Robolectric.buildActivity(InviteContactsActivity.class, intent).setup().get();
        RecyclerView list = invites.findViewById(R.id.contacts_recycler);
        assertEquals("carla@mail.example", ((TextView) list.getChildAt(0).findViewById(R.id.contactEmail)).getText().toString());
        tapRow(list, 0);
        tap(invites.findViewById(R.id.sendInvites));
        // peek leaves the intent queued, so runStartedServices below still sends it; its "emails"
        // extra holds only the picked address.
        Intent sent = shadowOf(app).peekNextStartedService();
        assertEquals("[carla@mail.example]", String.valueOf(sent.getStringArrayListExtra("emails")));
        server.runStartedServices();
        tap(ok(dialog(invites, "CONFIRM_DIALOG")));
        assertTrue(invites.isFinishing());
    }

    @Test
    public void aPickMadeAfterComingBackToTheInvitesIsSent() throws Exception {
        Intent intent = started(findFriends(), R.id.btnSaltar);
        ActivityController<InviteContactsActivity> invites = Robolectric.buildActivity(InviteContactsActivity.class, intent).setup();
        // The pause and resume happen before the pick, so the check covers a selection made after
        // the screen comes back.
        invites.pause().resume();
        ScreenSteps.idle();
        tapRow(invites.get().findViewById(R.id.contacts_recycler), 0);
        tap(invites.get().findViewById(R.id.sendInvites));
        assertEquals("[carla@mail.example]", String.valueOf(shadowOf(app).peekNextStartedService().getStringArrayListExtra("emails")));
    }

    @Test
    public void pushNotificationsTurnOffAndOnAgain() throws Exception {
        // Firebase keeps its first app, bound to an earlier test's application, in statics.
        FirebaseApp.clearInstancesForTest();
        // Firebase is initialised with this test's application, so its topic queue is written to
        // this application's preferences.
        FirebaseApp.initializeApp(app);
        Intent intent = started(ownHub(server).get(), R.id.notificationsBtn);
        NotificationsActivity settings = Robolectric.buildActivity(NotificationsActivity.class, intent).setup().get();
        SwitchCompat enabled = settings.findViewById(R.id.switchNotifications);
        // Notifications are on by default.
        assertTrue(enabled.isChecked());
        tap(enabled);
        assertFalse(app.getSharedPreferences("MyApp_Settings", 0).getBoolean("enableNotifications", true));
        // While privateGroup is empty, turning notifications off queues no topic operation.
        assertEquals("the open app has no topic", "", topicOperations());

        // Once a group is set, each toggle queues an operation for that topic: turning on leaves
        // the queue ending in "S!campus-demo" and turning off leaves it ending in "U!campus-demo".
        MediaTypes.privateGroup = "campus-demo";
        tap(enabled);
        assertTrue(app.getSharedPreferences("MyApp_Settings", 0).getBoolean("enableNotifications", false));
        assertTrue(topicOperations().endsWith("S!campus-demo"));
        tap(enabled);
        assertTrue(topicOperations().endsWith("U!campus-demo"));
        // Starting MainCubesActivity runs the app's start-up path. The queue must still end with
        // the "U!" entry, so a disabled setting is not subscribed again.
        Robolectric.buildActivity(MainCubesActivity.class).setup();
        assertTrue("turned off stays off at the next start", topicOperations().endsWith("U!campus-demo"));
    }

    /** Firebase's queue of topic operations still to be sent to Google (there is no Google here). */
    private String topicOperations() {
        // Firebase keeps the queue as a single string in its own preferences file; the empty
        // default means nothing has been queued.
        return app.getSharedPreferences("com.google.android.gms.appid", 0).getString("topic_operation_queue", "");
    }
}
