/*
 * Tests each local store against its own file in the app's files directory. A test writes through
 * one store instance, drops all singletons with forgetInstances, then reads through a new
 * instance. The assertions therefore check what reached disk, not what stayed in memory. write
 * plants raw or broken JSON straight into a store's file, and message builds a Message from a
 * sender, a text and a time in seconds.
 */
package com.tortedex.beqbe.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;
import com.tortedex.beqbe.model.Alert;
import com.tortedex.beqbe.model.Alerts;
import com.tortedex.beqbe.model.BoxesNew;
import com.tortedex.beqbe.model.Conversation;
import com.tortedex.beqbe.model.Conversations;
import com.tortedex.beqbe.model.Creation;
import com.tortedex.beqbe.model.Creations;
import com.tortedex.beqbe.model.EmailsResponse;
import com.tortedex.beqbe.model.Friend;
import com.tortedex.beqbe.model.Grid;
import com.tortedex.beqbe.model.Message;
import com.tortedex.beqbe.model.Messages;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.utils.MediaUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The local stores, each through its real file in the app's files directory. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Dropping the singletons first means no store carries an instance or data over from
        // another test.
        forgetInstances();
    }

    /** Each store is a singleton bound to the files directory of its first caller. */
    private static void forgetInstances() throws Exception {
        // Each listed class must have a static field named instance; a listed class without one
        // makes getDeclaredField throw and fails every test.
        for (Class<?> store : Arrays.asList(AlertStore.class, BoxStore.class, ContactStore.class, ConversationStore.class,
                CreationStore.class, EmailResponseStore.class, MessageStore.class,
                PendingCubeStore.class, ProfileController.class)) {
            Field instance = store.getDeclaredField("instance");
            instance.setAccessible(true);
            // Setting the static field to null makes the next getInstance build a new store, which
            // then reads its file again.
            instance.set(null, null);
        }
    }

    /**
     * Writes text as the whole content of the named file in the files directory and returns that
     * file, so a test can plant a store's file directly.
     */
    private File write(String name, String text) throws IOException {
        File file = new File(app.getFilesDir(), name);
        // FileWriter replaces an existing file, so a test can overwrite what a store wrote.
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
        return file;
    }

    private static Message message(int senderId, String text, long seconds) {
        Message m = new Message();
        m.sender_id = senderId;
        m.text = text;
        // Seconds become a Date in milliseconds; message(5, "hola", 1000) carries time 1000000 ms.
        m.date = new Date(seconds * 1000);
        return m;
    }

    @Test
    public void incomingMessagesMergeIntoConversations() throws Exception {
        ConversationStore store = ConversationStore.getInstance(app);
        // Two incoming messages from user 5, with null as the second argument, join one
        // conversation, and the later text and time become its summary.
        store.receiveMessage(message(5, "hola", 1000), null);
        store.receiveMessage(message(5, "¿qué tal?", 2000), null);
        Friend luis = new Friend();
        luis.user_id = 9;
        // A message sent to user 9 starts a second conversation, which counts as read.
        store.addMessage(luis, message(1, "buenas", 3000));

        forgetInstances();
        Conversations stored = ConversationStore.getInstance(app).getConversations();
        // The newest conversation comes first: user 9's at 3000 s ahead of user 5's at 2000 s.
        assertEquals(2, stored.size());
        assertEquals(9, stored.get(0).conversator.user_id);
        assertFalse(stored.get(0).unread);
        Conversation ana = stored.get(1);
        assertEquals(5, ana.conversator.user_id);
        assertTrue(ana.unread);
        assertEquals("¿qué tal?", ana.text);
        // 2000_000 ms is the 2000 s of the second incoming message.
        assertEquals(new Date(2000_000), ana.date);
        assertEquals(2, ana.messages.size());
        // Only user 5's conversation is unread, so the count is 1.
        assertEquals(1, ConversationStore.getInstance(app).countUnread(app));
    }

    @Test
    public void sentMessagesStartOrJoinTheirConversation() throws Exception {
        Friend luis = new Friend();
        luis.user_id = 9;
        ConversationStore.getInstance(app).addMessage(luis, message(1, "buenas", 1000));
        assertEquals(9, ConversationStore.getInstance(app).getConversations().get(0).conversator.user_id);

        // the server's conversation with Eva has an id of its own
        write("conversations.json", "[{\"id\":70,\"conversator\":{\"user_id\":5},\"text\":\"hola\"}]");
        forgetInstances();
        Friend eva = new Friend();
        eva.user_id = 5;
        ConversationStore.getInstance(app).addMessage(eva, message(1, "adiós", 2000));
        forgetInstances();
        Conversations stored = ConversationStore.getInstance(app).getConversations();
        // The sent message joins conversation 70 rather than starting a new one. There is still
        // one conversation, its text is now the sent one, and it holds one message because the
        // planted file listed none.
        assertEquals(1, stored.size());
        assertEquals("adiós", stored.get(0).text);
        assertEquals(1, stored.get(0).messages.size());
    }

    /** An unread conversation without messages gets them from <user_id>.json, oldest first. */
    @Test
    public void unreadCountLoadsTheConversationsMessages() throws Exception {
        // Conversation 42 is unread and has no messages; conversation 43 is read and has no
        // conversator.
        Conversations conversations = new Gson().fromJson("[{\"id\":42,\"unread\":true,"
                + "\"conversator\":{\"user_id\":42}},{\"id\":43,\"unread\":false}]", Conversations.class);
        ConversationStore.getInstance(app).saveConversations(conversations);
        // The messages file is written newest first, times 20 then 10, so the test shows that
        // loading puts them in time order.
        MediaUtils.saveJson(new File(app.getFilesDir(), "42.json"),
                new Messages(Arrays.asList(message(42, "later", 20), message(42, "first", 10))));

        forgetInstances();
        ConversationStore store = ConversationStore.getInstance(app);
        // The count is taken first; the assertions after it read the messages that this call
        // loaded.
        assertEquals(1, store.countUnread(app));
        Messages loaded = store.getConversations().get(0).messages;
        assertEquals("first", loaded.get(0).text);
        assertEquals("later", loaded.get(1).text);
    }

    @Test
    public void alertsCountUnreadAcrossRestarts() throws Exception {
        Alerts alerts = new Gson().fromJson("[{\"id\":1,\"unread\":true},{\"id\":2,\"unread\":true},"
                + "{\"id\":3,\"unread\":false}]", Alerts.class);
        AlertStore.getInstance(app).saveAlerts(alerts);
        Alert read = new Alert();
        read.id = 2;
        // The alert passed to updateAlert has only its id set, yet it marks alert 2 read, leaving
        // alert 1 as the only unread one after the restart.
        AlertStore.getInstance(app).updateAlert(read);

        forgetInstances();
        AlertStore store = AlertStore.getInstance(app);
        assertEquals(1, store.getUnreadCount());
        Alert pushed = new Gson().fromJson("{\"id\":4,\"unread\":true,\"attached_qube\":{\"id\":8}}", Alert.class);
        // A pushed alert goes to the front of the list, keeps its attached cube, and raises the
        // unread count from 1 to 2.
        store.addAlert(pushed);
        assertEquals(4, store.getAlerts().get(0).id);
        assertEquals(8, store.getAlerts().get(0).attached_qube.id);
        assertEquals(2, store.getUnreadCount());
    }

    /** The home grid and each category grid keep their own file; a missing or broken one gives null. */
    @Test
    public void gridsAreCachedPerCategory() throws Exception {
        Gson gson = new Gson();
        Grid home = gson.fromJson("{\"highlight\":{\"id\":1,\"name\":\"Top\",\"privacyLevel\":3},\"rows\":["
                + "{\"category\":{\"id\":7,\"name\":\"Food\"},\"cubes\":[{\"id\":2,\"name\":\"Tapas\"}]},"
                + "{\"category\":{\"id\":8,\"name\":\"Music\"},\"cubes\":[]}]}", Grid.class);
        Grid food = gson.fromJson("{\"rows\":[{\"category\":{\"id\":7},\"cubes\":[{\"id\":5}]}]}", Grid.class);
        GridCache cache = GridCache.getInstance();
        // GridCache takes no context, so the caller picks the file: grid_cache.json for home and
        // cat_<id>.json for a category.
        cache.save(home, new File(app.getFilesDir(), "grid_cache.json"));
        cache.save(food, new File(app.getFilesDir(), "cat_7.json"));

        Grid homeLoaded = cache.load(new File(app.getFilesDir(), "grid_cache.json"));
        assertEquals("Top", homeLoaded.getHighlightCube().name);
        assertEquals(3, homeLoaded.getHighlightCube().privacyLevel);
        assertEquals(2, homeLoaded.getRows().size());
        assertEquals("Food", homeLoaded.getRows().get(0).getCategory().name);
        assertEquals("Tapas", homeLoaded.getRows().get(0).getCubes().get(0).name);
        Grid foodLoaded = cache.load(new File(app.getFilesDir(), "cat_7.json"));
        // The category grid's JSON had no highlight, so it loads as null rather than as an empty
        // cube.
        assertNull(foodLoaded.getHighlightCube());
        assertEquals(5, foodLoaded.getRows().get(0).getCubes().get(0).id);

        // cat_8.json was never written and cat_9.json is cut off mid-array; both load as null.
        assertNull(cache.load(new File(app.getFilesDir(), "cat_8.json")));
        assertNull(cache.load(write("cat_9.json", "{\"rows\":[{\"cubes\":")));
    }

    @Test
    public void creationsAreKeptNewestFirstAndPerBox() throws Exception {
        // Listed oldest first, with an undated entry last, so the test can check the stored order.
        Creations creations = new Gson().fromJson("[{\"id\":1,\"name\":\"old\",\"updated_at\":\"2019-01-01T00:00:00Z\"},"
                + "{\"id\":2,\"name\":\"new\",\"updated_at\":\"2021-01-01T00:00:00Z\"},{\"id\":3,\"name\":\"undated\"}]",
                Creations.class);
        CreationStore.getInstance(app).saveCreations(creations);
        forgetInstances();
        List<Creation> stored = CreationStore.getInstance(app).getCreations();
        // Newest updated_at comes first, and the creation with no updated_at comes after the dated
        // ones.
        assertEquals("new", stored.get(0).name);
        assertEquals("old", stored.get(1).name);
        assertEquals("undated", stored.get(2).name);

        CreationsFileStore boxes = CreationsFileStore.getInstance();
        boxes.save(creations, new File(app.getFilesDir(), "12.json"));
        // CreationsFileStore reads and writes whatever file the caller passes. What comes back
        // compares equal to what was saved, and a file never written loads as null.
        assertEquals(creations, boxes.loadCreations(new File(app.getFilesDir(), "12.json")));
        assertNull(boxes.loadCreations(new File(app.getFilesDir(), "13.json")));
    }

    /** The signed-in profile survives a restart, is gone after sign-out, and hashes by content. */
    @Test
    public void signedInProfile() throws Exception {
        String json = "{\"id\":4,\"creator_user_id\":40,\"name\":\"Ana\",\"links\":[{\"id\":1,\"url\":\"a.example\"}],"
                + "\"personal_data\":{\"birthyear\":1990,\"city\":\"Vigo\"}}";
        Profile profile = new Gson().fromJson(json, Profile.class);
        ProfileController.getInstance(app).saveProfile(profile);

        forgetInstances();
        Profile stored = ProfileController.getInstance(app).getProfile();
        // Equal hashes after the reload show that the nested links and personal_data survive the
        // round trip.
        assertEquals(profile.hashCode(), stored.hashCode());
        assertEquals("Vigo", stored.personalData.city);
        // Changing a nested link's url changes the hash, so hashCode takes the links list into
        // account.
        stored.links.get(0).url = "b.example";
        assertNotEquals(profile.hashCode(), stored.hashCode());

        // clear empties the profile in memory at once, and, as the reload after forgetInstances
        // shows, the stored copy too.
        ProfileController.getInstance(app).clear();
        assertNull(ProfileController.getInstance(app).getProfile());
        forgetInstances();
        assertNull(ProfileController.getInstance(app).getProfile());
    }

    @Test
    public void contactsToInviteAreStoredWithoutSelection() throws Exception {
        // can_invite_beqbe holds plain address strings, which the store turns into CanInvite
        // entries.
        EmailsResponse response = new Gson().fromJson("{\"can_follow\":[{\"id\":3,\"user_id\":30,\"name\":\"Eva\"}],"
                + "\"can_invite_beqbe\":[\"a@x.example\",\"b@x.example\"]}", EmailsResponse.class);
        EmailResponseStore.getInstance(app).saveResponse(response);

        forgetInstances();
        EmailResponseStore store = EmailResponseStore.getInstance(app);
        assertEquals(30, store.getCanFollow().get(0).user_id);
        List<EmailsResponse.CanInvite> invites = store.getCanInviteList();
        assertEquals("b@x.example", invites.get(1).email);
        // A newly stored address starts unselected.
        assertFalse(invites.get(1).selected);

        // Keeping only the second address rewrites the invite list but leaves can_follow as it
        // was.
        store.setCanInviteList(invites.subList(1, 2));
        forgetInstances();
        store = EmailResponseStore.getInstance(app);
        assertEquals(30, store.getCanFollow().get(0).user_id);
        assertEquals(1, store.getCanInviteList().size());

        store.setCanInviteList(invites.subList(0, 0)); // every address was sent
        // Right after an empty list is set, getCanInviteList returns an empty list, not null.
        assertTrue(store.getCanInviteList().isEmpty());
    }

    @Test
    public void boxesChangedInPlaceAreWritten() throws Exception {
        BoxStore store = BoxStore.getInstance(app);
        store.saveBoxes(new Gson().fromJson("[{\"id\":1,\"name\":\"Saved\"}]", BoxesNew.class));
        BoxesNew boxes = store.getBoxes();
        // The list from getBoxes is changed in place and handed back, and saveBoxes must still
        // write it even when given the same list it handed out.
        boxes.get(0).name = "Trips";
        store.saveBoxes(boxes);
        forgetInstances();
        assertEquals("Trips", BoxStore.getInstance(app).getBoxes().get(0).name);
    }

    @Test
    public void brokenFiles() throws Exception {
        write("alerts.json", "[{\"id\":1,");
        // A cut-off alerts file loads as null alerts and a count of 0 rather than throwing.
        assertNull(AlertStore.getInstance(app).getAlerts());
        assertEquals(0, AlertStore.getInstance(app).getUnreadCount());

        write("boxes.json", "{\"id\":");
        // A boxes file of the wrong shape gives an empty list rather than null.
        assertTrue(BoxStore.getInstance(app).getBoxes().isEmpty());

        // no address book: the contacts file is never written
        assertTrue(ContactStore.getInstance(app).getEmails().isEmpty());

        File pending = write("pending_qubes.json", "[{\"id\":");
        assertTrue(PendingCubeStore.getInstance(app).getCubes().isEmpty());
        // Reading a broken pending file deletes it as well as giving an empty list.
        assertFalse(pending.exists());
    }
}
