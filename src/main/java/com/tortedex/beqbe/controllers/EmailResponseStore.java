/*
 * Caches a single EmailsResponse, holding invitable emails and followable friends, in
 * email_response.json and loads it with Gson on first use. The getters turn can_invite_beqbe into
 * selectable CanInvite rows and hand out can_follow; the setters write changes into the cached
 * response and save the whole object through saveResponse. Both setters need a stored response,
 * since they use its fields directly.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.tortedex.beqbe.model.EmailsResponse;
import com.tortedex.beqbe.model.Friends;
import com.tortedex.beqbe.utils.MediaUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EmailResponseStore {

    private File file;
    /**
     * Unlike the list stores, only null triggers a reload here, not an empty value.
     */
    private EmailsResponse response;
    private static EmailResponseStore instance;

    private EmailResponseStore(Context context) {

        if (this.file == null) {
            this.file = new File(context.getFilesDir(), "email_response.json");
        }

        if (this.file.exists()) {
            this.response = getResponse();
        }
    }

    private EmailsResponse loadResponse() {

        EmailsResponse response = new EmailsResponse();

        FileReader fileReader;
        try {
            fileReader = new FileReader(this.file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A missing file gives null, so getResponse tries the file again on every later call
            // until a response is saved.
            return null;
        }

        JsonReader reader = new JsonReader(fileReader);
        reader.setLenient(true);

        boolean isCorrupted = false;

        try {
            Gson gson = new Gson();
            response = gson.fromJson(reader, EmailsResponse.class);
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

        // On a syntax error the current cache is kept, which is null on the first load.
        return isCorrupted ? this.response : response;
    }

    public static EmailResponseStore getInstance(Context context) {
        if (instance == null) {
            instance = new EmailResponseStore(context);
        }

        return instance;
    }

    /**
     * Wraps each stored email in a CanInvite with selected false, keeping order; two stored emails
     * give two unselected rows. Returns null when there is no response, and can_invite_beqbe must
     * be non-null.
     */
    public List<EmailsResponse.CanInvite> getCanInviteList() {

        if (this.getResponse() == null) {
            return null;
        }

        String[] list = getResponse().can_invite_beqbe;

        List<EmailsResponse.CanInvite> canInvite = new ArrayList<EmailsResponse.CanInvite>(list.length);

        for (String email : list) {

            EmailsResponse.CanInvite invitation = new EmailsResponse.CanInvite();
            invitation.email = email;
            invitation.selected = false;

            canInvite.add(invitation);
        }

        return canInvite;
    }

    public EmailsResponse getResponse() {

        if (this.response == null) {
            this.response = loadResponse();
        }

        return this.response;
    }

    /**
     * Returns the cached list itself, so changes the caller makes to it are written out by the
     * next save.
     */
    public Friends getCanFollow() {
        return this.getResponse() != null ? this.getResponse().can_follow : null;
    }

    public void saveResponse(EmailsResponse response) {

        if (!this.file.exists()) {
            try {
                this.file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The file is written before the cache is replaced.
        MediaUtils.saveJson(this.file, response);
        this.response = response;
    }

    /**
     * Requires a stored response, because its fields are used without a null check. A null list
     * leaves the stored invite emails unchanged; an empty one leaves none.
     */
    public void setCanInviteList(List<EmailsResponse.CanInvite> canInviteList) {

        EmailsResponse response = this.getResponse();

        if (canInviteList != null) {

            String[] emails = new String[canInviteList.size()];
            for (int i = 0; i < canInviteList.size(); i++) {
                EmailsResponse.CanInvite canInvite = canInviteList.get(i);
                emails[i] = canInvite.email;
            }

            response.can_invite_beqbe = emails;
        }

        this.saveResponse(response);
    }

    /**
     * Replaces the contents of can_follow in place; a null or empty argument leaves it empty.
     * Needs a stored response whose can_follow is non-null.
     */
    public void setCanFollow(Friends canFollow) {
        EmailsResponse response = this.getResponse();

        response.can_follow.clear();

        if (canFollow != null && !canFollow.isEmpty()) {
            response.can_follow.addAll(canFollow);
        }

        this.saveResponse(response);
    }
}
