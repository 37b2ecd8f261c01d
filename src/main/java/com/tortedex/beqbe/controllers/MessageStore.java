/*
 * Caches the messages of one conversation file at a time: the file is passed in, kept in a static
 * field, and getInstance creates a new instance whenever a different file is requested. Messages
 * are read with Gson and written whole through MediaUtils.saveJson; addMessage appends one message
 * to a copy of the cache and saves it.
 */
package com.tortedex.beqbe.controllers;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.tortedex.beqbe.model.Message;
import com.tortedex.beqbe.model.Messages;
import com.tortedex.beqbe.utils.MediaUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class MessageStore {

    /**
     * Static, so it always names the file of the current instance.
     */
    private static File file;
    private Messages messages;
    private static MessageStore instance;

    private MessageStore(File file) {

        MessageStore.file = file;

        if (file.exists()) {
            this.messages = getMessages(false);
        }
    }

    public static MessageStore getInstance(File file) {

        // File.equals compares paths; asking for 42.json after 7.json drops the cached 7.json
        // messages, and asking for 7.json again reloads them from disk.
        if (instance == null || !MessageStore.file.equals(file)) {
            instance = new MessageStore(file);
        }

        return instance;
    }

    private Messages loadMessages() {

        Messages messages = new Messages();

        FileReader fileReader;
        try {
            fileReader = new FileReader(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A missing file gives null.
            return null;
        }

        JsonReader reader = new JsonReader(fileReader);
        reader.setLenient(true);

        boolean isCorrupted = false;

        try {
            Gson gson = new Gson();
            messages = gson.fromJson(reader, Messages.class);
        } catch (JsonSyntaxException e) {
            isCorrupted = true;
            e.printStackTrace();
        } finally {
            try {
                fileReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return isCorrupted ? this.messages : messages;
    }

    public void addMessage(Message message) {

        // The cache is copied, so the saved list is a fresh object; with nothing cached it starts
        // from an empty list instead of reading the file.
        Messages messages = this.messages == null || this.messages.isEmpty()
                ? new Messages()
                : new Messages(this.messages);

        messages.add(message);

        this.saveMessages(messages);
    }

    /**
     * forceLoading rereads the file even when messages are cached; countUnread in
     * ConversationStore passes true.
     */
    public Messages getMessages(boolean forceLoading) {

        if (this.messages == null || this.messages.isEmpty() || forceLoading) {
            this.messages = loadMessages();
        }

        return this.messages;
    }

    public void saveMessages(Messages messages) {

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        MediaUtils.saveJson(file, messages);
        this.messages = messages;
    }
}
