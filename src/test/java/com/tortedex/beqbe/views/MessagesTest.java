/*
 * Drives the messaging screens under Robolectric against a StubServerRule, with accounts signing
 * in one after another so that one writes and another reads. Each test signs in through
 * MyIntentService and then calls server.runStartedServices, which the later assertions depend on,
 * before it builds screens with Robolectric.buildActivity and checks their lists row by row. The
 * conversation and friend stores are emptied before every test, so counts come only from what the
 * test itself sends. After clicks and tab changes the main looper is idled, so that posted work
 * has run before anything is asserted.
 */
package com.tortedex.beqbe.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tortedex.beqbe.StubServerRule;
import com.tortedex.beqbe.controllers.ConversationStore;
import com.tortedex.beqbe.controllers.FriendStore;
import com.tortedex.beqbe.controllers.ProfileController;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Conversation;
import com.tortedex.beqbe.model.Conversations;
import com.tortedex.beqbe.model.Conversator;
import com.tortedex.beqbe.services.MyFirebaseMessagingService;
import com.tortedex.beqbe.services.MyIntentService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Issue 13: inbox, chat and pushes, with two users against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * User ids used as user_id in conversations and follows, and as sender_id in push payloads;
     * ANA belongs to the ana sign-in and TEAM to the team sign-in.
     */
    private static final int ANA = 102;
    private static final int TEAM = 100;

    /**
     * A fresh server for each test; every step that starts a service is followed by
     * server.runStartedServices so the request reaches it.
     */
    @Rule
    public StubServerRule server = new StubServerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    /** Each test starts with empty stores, as on a new install. */
    @Before
    public void emptyStores() throws Exception {
        // Without this, a list loaded by an earlier test could change this test's row counts.
        ScreenSteps.forget(ConversationStore.class, FriendStore.class);
    }

    /**
     * The login service is run at once, so the new account is signed in before the next step;
     * calling it again switches accounts, which is how tests play both sides of a chat.
     */
    private void signIn(String email, String password) throws Exception {
        MyIntentService.startLogin(app, email, password);
        server.runStartedServices();
    }

    /**
     * Idling after the click lets work the handler posted, such as a toast or a service start,
     * happen before the caller asserts.
     */
    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so this throws
     * for positions off screen; callers only read the first rows.
     */
    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id))
                .getText().toString();
    }

    /**
     * Only the other user's id is set; it is all ConversationActivity receives through the
     * "conversation" extra.
     */
    private static Conversation conversationWith(int userId) {
        Conversation conversation = new Conversation();
        conversation.conversator = new Conversator();
        conversation.conversator.user_id = userId;
        return conversation;
    }

    /** Sends Ana a message as the signed-in user. */
    private void writeToAna(String text) throws Exception {
        // The message goes out as whoever signed in last, so callers sign in as the writer first.
        MyIntentService.startCreateUserMessage(app, ANA, text);
        server.runStartedServices();
    }

    /** The signed-in user's chat with the user, as the server gives it. */
    private ActivityController<ConversationActivity> openChat(int userId) throws Exception {
        Intent open = new Intent(app, ConversationActivity.class).putExtra("conversation", conversationWith(userId));
        // setup takes the activity through create, start and resume, and the fetch it starts is
        // run next so the list is filled when the controller is returned.
        ActivityController<ConversationActivity> chat = Robolectric.buildActivity(ConversationActivity.class, open).setup();
        server.runStartedServices();
        return chat;
    }

    @Test
    public void inboxFromTheMenuListsConversationsWithUnreadMarksAndTheFriendsTab() throws Exception {
        signIn("team@beqbe.example", "beqbe-team");
        // The team writes before the ana account signs in, so ana's inbox holds one unread
        // conversation.
        writeToAna("Hola Ana");
        signIn("ana@beqbe.example", "ana-secret");

        Activity grid = Robolectric.buildActivity(MainCubesActivity.class).setup().get();
        View menu = grid.findViewById(R.id.relParentCube);
        // The joystick is clicked and the looper idled before btn_msgs is clicked, matching the
        // order a user follows to open the menu.
        menu.findViewById(R.id.closed_joystick).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        menu.findViewById(R.id.btn_msgs).performClick();
        // Robolectric only records the launch; the inbox is built from this intent below.
        Intent started = shadowOf(grid).getNextStartedActivity();
        assertEquals(ConversationsActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<ConversationsActivity> inbox = Robolectric.buildActivity(ConversationsActivity.class, started).setup();
        server.runStartedServices();
        RecyclerView list = inbox.get().findViewById(R.id.alertsRecyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Beqbe Team", rowText(list, 0, R.id.conversationName));
        assertEquals("Hola Ana", rowText(list, 0, R.id.conversationText));
        // The unread mark shows because ana has not yet opened the chat.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.conversationUnread).getVisibility());

        BottomNavigationView tabs = inbox.get().findViewById(R.id.conversations_navigation_bar);
        // The friends tab reuses the alertsRecyclerView id, so the list is looked up again after
        // the switch.
        tabs.setSelectedItemId(R.id.navigation_contacts);
        shadowOf(Looper.getMainLooper()).idle();
        server.runStartedServices();
        RecyclerView friends = inbox.get().findViewById(R.id.alertsRecyclerView);
        assertTrue(friends.getAdapter().getItemCount() > 0);
        assertEquals("Beqbe Team", rowText(friends, 0, R.id.friendNameTxt));
    }

    @Test
    public void chatReadsSendsAndMarksReadAndRefusesAnEmptyMessage() throws Exception {
        signIn("team@beqbe.example", "beqbe-team");
        writeToAna("Hola Ana");
        signIn("ana@beqbe.example", "ana-secret");

        ActivityController<ConversationActivity> chat = openChat(TEAM);
        RecyclerView list = chat.get().findViewById(R.id.alertsRecyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Hola Ana", rowText(list, 0, R.id.messageTxt));

        // Nothing has been typed yet, so the send is refused with a toast and no service is
        // started, which the null check proves.
        click(chat.get(), R.id.sendMessage);
        assertEquals("The text can not be empty", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // Pausing the chat is what marks the conversation read; inboxOf fetches the inbox again to
        // confirm the flag on its first entry.
        chat.pause();
        server.runStartedServices();
        assertFalse(inboxOf().get(0).unread);

        chat.resume();
        ((EditText) chat.get().findViewById(R.id.messageEditText)).setText("Hola Team");
        click(chat.get(), R.id.sendMessage);
        server.runStartedServices();

        // Seen from the team's side, the chat has two messages with the new reply at position 1,
        // after the original one.
        signIn("team@beqbe.example", "beqbe-team");
        ActivityController<ConversationActivity> other = openChat(ANA);
        RecyclerView theirs = other.get().findViewById(R.id.alertsRecyclerView);
        assertEquals(2, theirs.getAdapter().getItemCount());
        assertEquals("Hola Team", rowText(theirs, 1, R.id.messageTxt));
    }

    @Test
    public void withoutAStoredProfileTheChatShowsItsMessagesAndSendsOnceTheProfileArrives() throws Exception {
        signIn("team@beqbe.example", "beqbe-team");
        writeToAna("Hola Ana");
        signIn("ana@beqbe.example", "ana-secret");
        // With no stored profile the chat must still load its messages.
        ProfileController.getInstance(app).clear();

        ActivityController<ConversationActivity> chat = openChat(TEAM);
        RecyclerView list = chat.get().findViewById(R.id.alertsRecyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Hola Ana", rowText(list, 0, R.id.messageTxt));

        // Cleared again so the rebuilt chat also starts without a stored profile when the send is
        // made.
        ProfileController.getInstance(app).clear();
        chat = Robolectric.buildActivity(ConversationActivity.class, chat.getIntent()).setup();
        ((EditText) chat.get().findViewById(R.id.messageEditText)).setText("Hola Team");
        click(chat.get(), R.id.sendMessage);
        // Running the services delivers the send; it is then checked from the team's side at
        // position 1.
        server.runStartedServices();
        signIn("team@beqbe.example", "beqbe-team");
        RecyclerView theirs = openChat(ANA).get().findViewById(R.id.alertsRecyclerView);
        assertEquals("Hola Team", rowText(theirs, 1, R.id.messageTxt));
    }

    /** New users who each follow Ana and write to her. */
    private static void fansOfAna(int count) throws Exception {
        // Each fan is registered, logged in, follows ANA and writes to her through the API
        // directly, so each loop adds one conversation to ANA's inbox and one entry to her
        // friends.
        for (int i = 0; i < count; i++) {
            String email = "fan" + i + "@mail.example";
            // The JSON is written with single quotes and turned into double quotes before parsing,
            // which keeps the literal readable.
            ScreenSteps.api().registerUser(new Gson().fromJson(("{'name':'Fan " + i + "','user':{'email':'" + email
                    + "','password':'fan-secret','password_confirmation':'fan-secret','terms_of_use':true}}").replace('\'', '"'),
                    JsonObject.class)).execute();
            String token = ScreenSteps.api().loginUser(email, "fan-secret", null).execute().body().auth_token;
            ScreenSteps.api().followUser(ANA, token).execute();
            JsonObject message = new JsonObject();
            message.addProperty("user_id", ANA);
            message.addProperty("text", "Hola Ana");
            ScreenSteps.api().createMessage(token, message).execute();
        }
    }

    /** Scrolls the list down to its end, as a finger does, and lets the page it asks for arrive. */
    private void scrollToTheEnd(RecyclerView list) throws Exception {
        // A one-pixel scroll and then one far past the content bring the list to its end; idling
        // and running the services lets the page request this sets off be answered and drawn.
        list.scrollBy(0, 1);
        list.scrollBy(0, 100000);
        shadowOf(Looper.getMainLooper()).idle();
        server.runStartedServices();
    }

    @Test
    public void theInboxAndTheFriendsTabLoadAPageEachTimeTheEndIsReached() throws Exception {
        signIn("ana@beqbe.example", "ana-secret");
        // 41 fans give 41 conversations; the friends tab reaches 42, one more than the fans, as
        // the loop's second pass expects.
        fansOfAna(41);
        ActivityController<ConversationsActivity> inbox = Robolectric.buildActivity(ConversationsActivity.class).setup();
        server.runStartedServices();
        BottomNavigationView tabs = inbox.get().findViewById(R.id.conversations_navigation_bar);
        // Pages hold 20 rows: the first scroll reaches 40 and the second brings in the rest, 41 in
        // the inbox on the first pass and 42 friends on the second.
        for (int all : new int[]{41, 42}) {
            if (all == 42) {
                tabs.setSelectedItemId(R.id.navigation_contacts);
                shadowOf(Looper.getMainLooper()).idle();
                server.runStartedServices();
            }
            RecyclerView list = inbox.get().findViewById(R.id.alertsRecyclerView);
            assertEquals(20, list.getAdapter().getItemCount());
            scrollToTheEnd(list);
            assertEquals(40, list.getAdapter().getItemCount());
            scrollToTheEnd(list);
            assertEquals(all, list.getAdapter().getItemCount());
        }
    }

    @Test
    public void aNewFriendShowsAtTheTopOfTheFriendsTabOpenedAgain() throws Exception {
        signIn("ana@beqbe.example", "ana-secret");
        ActivityController<ConversationsActivity> inbox = Robolectric.buildActivity(ConversationsActivity.class).setup();
        server.runStartedServices();
        BottomNavigationView tabs = inbox.get().findViewById(R.id.conversations_navigation_bar);
        tabs.setSelectedItemId(R.id.navigation_contacts);
        shadowOf(Looper.getMainLooper()).idle();
        server.runStartedServices();
        // The fan is added after the friends tab has loaded, so the stored list lacks it.
        fansOfAna(1);

        tabs.setSelectedItemId(R.id.navigation_messages);
        // Switching away and back reopens the tab; before the server answers it shows the stored
        // list, with the team still on top.
        tabs.setSelectedItemId(R.id.navigation_contacts);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView friends = inbox.get().findViewById(R.id.alertsRecyclerView);
        assertEquals("Beqbe Team", rowText(friends, 0, R.id.friendNameTxt));
        server.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the answer arrives, the new fan is first and the team moves to the second row.
        assertEquals("Fan 0", rowText(friends, 0, R.id.friendNameTxt));
        assertEquals("Beqbe Team", rowText(friends, 1, R.id.friendNameTxt));
    }

    /** The signed-in user's conversations as GET_CONVERSATIONS broadcasts them. */
    private Conversations inboxOf() throws Exception {
        // Collects GET_CONVERSATIONS broadcasts while the fetch runs; the receiver is unregistered
        // afterwards so later calls do not pile up intents.
        List<Intent> got = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver,
                new IntentFilter("com.tortedex.beqbe.services.action.GET_CONVERSATIONS"));
        MyIntentService.startGetConversations(app, 1);
        server.runStartedServices();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The last broadcast is taken in case several arrive; if none came, get throws.
        return (Conversations) got.get(got.size() - 1).getSerializableExtra("conversations");
    }

    @Test
    public void aPushUpdatesTheOpenChatOrElseShowsANotificationThatOpensTheInbox() throws Exception {
        signIn("team@beqbe.example", "beqbe-team");
        // Bea writes after the team, so the team's conversation is second in ana's inbox, as
        // checked below.
        writeToAna("Sí, me encantó");
        ScreenSteps.signInAsNewBea(server);
        writeToAna("Hola, soy Bea");
        signIn("ana@beqbe.example", "ana-secret");
        ActivityController<ConversationActivity> chat = openChat(TEAM);
        RecyclerView list = chat.get().findViewById(R.id.alertsRecyclerView);
        int before = list.getAdapter().getItemCount();

        MyFirebaseMessagingService push = Robolectric.setupService(MyFirebaseMessagingService.class);
        // A push from TEAM while its chat is open adds the message to the list, one row more than
        // before.
        push.onMessageReceived(new RemoteMessage.Builder("app").addData("message",
                "{\"id\":9,\"sender_id\":" + TEAM + ",\"text\":\"Are you there?\"}").build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, list.getAdapter().getItemCount());

        chat.pause();
        // With the chat paused, the same kind of push posts a notification instead, and its
        // content intent opens the inbox.
        push.onMessageReceived(new RemoteMessage.Builder("app").addData("message",
                "{\"id\":10,\"sender_id\":" + TEAM + ",\"text\":\"Later then\"}").build());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ConversationsActivity.class.getName(), tap.getComponent().getClassName());

        // In the inbox it opens, a push from the team, whose conversation is second, redraws the top row.
        ActivityController<ConversationsActivity> inbox = Robolectric.buildActivity(ConversationsActivity.class, tap).setup();
        server.runStartedServices();
        RecyclerView rows = inbox.get().findViewById(R.id.alertsRecyclerView);
        assertEquals("Beqbe Team", rowText(rows, 1, R.id.conversationName));
        push.onMessageReceived(new RemoteMessage.Builder("app").addData("message",
                "{\"id\":11,\"sender_id\":" + TEAM + ",\"text\":\"Still there?\"}").build());
        shadowOf(Looper.getMainLooper()).idle();
        // The push moves the team's conversation to the top row and shows its new text.
        assertEquals("Beqbe Team", rowText(rows, 0, R.id.conversationName));
        assertEquals("Still there?", rowText(rows, 0, R.id.conversationText));
    }
}
