/*
 * Keeps the user's conversation list in memory as a single shared instance and mirrors it to
 * conversations.json in the app's files directory, reading the file lazily with Gson and writing
 * it through MediaUtils.saveJson. getConversations is the entry point for reads: it reloads from
 * disk whenever the cached list is null or empty. addMessage, updateConversation and
 * receiveMessage each build or edit a list and end in saveConversations, which replaces the cache
 * and rewrites the whole file. countUnread can also pull each unread conversation's messages from
 * a per-user file through MessageStore.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.tortedex.beqbe.model.Conversation;
import com.tortedex.beqbe.model.Conversations;
import com.tortedex.beqbe.model.Conversator;
import com.tortedex.beqbe.model.Friend;
import com.tortedex.beqbe.model.Message;
import com.tortedex.beqbe.model.Messages;
import com.tortedex.beqbe.utils.MediaUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class ConversationStore {

    /**
     * Fixed to conversations.json under the files directory of the context given to the first
     * construction.
     */
    private File file;
    /**
     * Cached list; null until something loads it, and treated like "not loaded" whenever it is
     * empty.
     */
    private Conversations conversations;
    /**
     * Created by the first getInstance call; the context passed to later calls is not used.
     */
    private static ConversationStore instance;

    private ConversationStore(Context context) {

        if (this.file == null) {
            this.file = new File(context.getFilesDir(), "conversations.json");
        }

        // Reads only when the file exists, so a first run starts with a null cache rather than an
        // empty list.
        if (this.file.exists()) {
            this.conversations = getConversations();
        }
    }

    /**
     * Returns true when an existing conversation took the message, so addMessage skips creating
     * one. It loads the conversations when they are not in memory; each conversator must be
     * non-null.
     */
    private boolean appendToExistingConversation(Friend friend, Message message) {

        for (Conversation conversation : this.getConversations()) {
            // A conversation matches when either its conversator's user_id or its own id equals
            // the friend's user_id; the first match in list order takes the message.
            if (conversation.conversator.user_id == friend.user_id || conversation.id == friend.user_id) {

                // update the messages in the conversation instance
                // and update the conversation instance
                if (conversation.messages == null) {
                    conversation.messages = new Messages();
                }
                conversation.messages.add(message);

                // update the text and date of the conversation instance
                conversation.text = message.text;
                conversation.date = message.date;

                // Adding a message through this path clears the unread flag, whereas
                // receiveMessage sets it.
                conversation.unread = false;

                // updates the conversation
                updateConversation(conversation);

                return true;
            }
        }

        return false;
    }

    private Conversations loadConversations() {

        Conversations conversations = new Conversations();

        FileReader fileReader;
        try {
            fileReader = new FileReader(this.file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A missing file yields an empty list; getConversations caches it, and because it is
            // empty the next call tries the disk again.
            return conversations;
        }

        JsonReader reader = new JsonReader(fileReader);
        // Lenient parsing lets Gson accept JSON that strict mode would reject, such as unquoted
        // names.
        reader.setLenient(true);

        boolean isCorrupted = false;

        try {
            Gson gson = new Gson();
            conversations = gson.fromJson(reader, Conversations.class);
        } catch (JsonSyntaxException e) {
            isCorrupted = true;
            e.printStackTrace();
        } finally {
            try {
                fileReader.close();
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // On a syntax error the parsed value is dropped and the current cache is returned
        // unchanged, which may itself be null.
        return isCorrupted ? this.conversations : conversations;
    }

    public static ConversationStore getInstance(Context context) {

        if (instance == null) {
            instance = new ConversationStore(context);
        }

        return instance;
    }

    /**
     * Records a message for a friend: it is appended to the friend's existing conversation, or
     * otherwise a new conversation is created at the top of the list.
     */
    public void addMessage(Friend friend, Message message) {

        if (appendToExistingConversation(friend, message)) {
            return;
        }

        // if the this.conversations are not in memory or on disk (the first message),
        // or the conversation does not exists in them;
        // let's make a new one
        Conversator conversator = new Conversator(friend);

        // The new conversation carries the message's text and date as its preview, and its id is
        // the friend's user_id so that appendToExistingConversation matches it on the next
        // message.
        Conversation conversation = new Conversation();
        conversation.conversator = conversator;
        conversation.id = friend.user_id;
        conversation.text = message.text;
        conversation.unread = false;
        conversation.date = message.date;

        // Copies the cache into a fresh list; index 0 puts the newest conversation first.
        Conversations conversationsUpdated = new Conversations(this.conversations);
        conversationsUpdated.add(0, conversation);

        this.saveConversations(conversationsUpdated);
    }

    public Conversations getConversations() {

        // Null and empty both trigger a file read, so an empty list never stays cached between
        // calls.
        if (this.conversations == null || this.conversations.isEmpty()) {
            this.conversations = loadConversations();
        }

        return this.conversations;
    }

    /**
     * Returns how many conversations have unread set; with three conversations of which two are
     * unread the result is 2. As a side effect, each unread conversation without messages gets
     * them loaded from its per-user file, and loaded messages are sorted in place; none of this is
     * saved.
     */
    public int countUnread(Context context) {

        int unread = 0;

        ArrayList<Conversation> conversations = getConversations();

        // Null only when loading fell back to a null cache.
        if (conversations == null) {
            return unread;
        }

        for (Conversation conversation : conversations) {
            if (!conversation.unread) {
                continue;
            }
            unread++;
            if (conversation.messages == null || conversation.messages.isEmpty()) {
                if (conversation.conversator != null) {
                    // The file name is the conversator's user_id plus .json, so user 42 reads
                    // 42.json.
                    File messageFile = new File(context.getFilesDir(), conversation.conversator.user_id + ".json");
                    MessageStore messageStore = MessageStore.getInstance(messageFile);
                    // Passing true makes MessageStore reread the file even if it already holds
                    // messages.
                    conversation.messages = messageStore.getMessages(true);
                }
            }

            if (conversation.messages != null && !conversation.messages.isEmpty()) {
                if (conversation.conversator != null) {
                    // Sorting uses Message's natural ordering.
                    Collections.sort(conversation.messages);
                }
            }
        }

        return unread;
    }

    /**
     * The cache is replaced before the write, so it holds the new list even if creating or writing
     * the file fails.
     */
    public void saveConversations(Conversations conversations) {

        this.conversations = conversations;

        if (!this.file.exists()) {
            try {
                this.file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        MediaUtils.saveJson(this.file, conversations);
    }

    /**
     * Replaces every entry whose id or conversator id equals the given conversation's, keeping
     * list order, then saves. This match uses conversator.id, while appendToExistingConversation
     * compares conversator.user_id. A conversation with no match is not added, and an empty or
     * missing list leaves cache and file untouched.
     */
    public void updateConversation(Conversation conversation) {

        ArrayList<Conversation> conversations = this.getConversations();
        Conversations conversationsUpdated = new Conversations();

        if (conversations == null) {
            conversations = new Conversations();
        }

        // comprobar si la conversación ya está en this.conversations
        if (conversations != null && !conversations.isEmpty()) {

            for (Conversation item : conversations) {

                if (item.id == conversation.id ||
                        (item.conversator != null && conversation.conversator != null && item.conversator.id == conversation.conversator.id)) {
                    conversationsUpdated.add(conversation);
                } else {
                    conversationsUpdated.add(item);
                }
            }

            this.saveConversations(conversationsUpdated);
        }
    }

    /**
     * Records an incoming message: the conversation whose conversator.user_id equals
     * message.sender_id is marked unread, takes the message's text and date and gets the message
     * appended. If none matches, a new conversation for the sender is appended at the end of the
     * list. The whole list is saved and the touched conversation returned.
     */
    public Conversation receiveMessage(Message message, Friend sender) {

        ArrayList<Conversation> conversations = this.getConversations();
        Conversations cs = new Conversations();
        Conversation c = null;
        if (conversations != null && !conversations.isEmpty()) {

            // Every conversation is copied into cs in order, matched or not; if several match, c
            // ends as the last one.
            for (Conversation conversation : conversations) {

                // Búsqueda de la conversación protagonizada por quien envía el mensaje
                if (conversation.conversator != null && conversation.conversator.user_id == message.sender_id) {

                    // Actualización del mensaje, estado y fecha de la conversación
                    conversation.unread = true;
                    conversation.text = message.text;
                    conversation.date = message.date;

                    if (conversation.messages == null) {
                        conversation.messages = new Messages();
                    }

                    // Agregado el mensaje recibido a la conversación
                    conversation.messages.add(message);
                    c = conversation;
                }

                cs.add(conversation);
            }
        }

        if (c == null) {

            // Creación de conversación nueva protagonizada por quien envía el mensaje
            c = new Conversation();
            c.id = message.sender_id;
            c.date = message.date;
            c.unread = true;
            c.text = message.text;

            // Without a Friend the conversator carries only the sender's user_id.
            if (sender != null) {
                c.conversator = new Conversator(sender);
            } else {
                c.conversator = new Conversator();
                c.conversator.user_id = message.sender_id;
            }

            // Agregado del mensaje a la conversación
            c.messages = new Messages();
            c.messages.add(message);

            cs.add(c);
        }

        this.saveConversations(cs);

        return c;
    }
}
