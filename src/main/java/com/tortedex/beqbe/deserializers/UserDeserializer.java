/*
 * Maps three user response shapes onto a User, tested in this order: "error", a "user" wrapper,
 * then a bare login reply holding "auth_token". An error becomes a User whose name is a fixed
 * marker string and whose image holds the "description" text; a reply matching none of them comes
 * back as an empty User.
 */
package com.tortedex.beqbe.deserializers;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.tortedex.beqbe.model.User;

import java.lang.reflect.Type;

public class UserDeserializer implements JsonDeserializer<User> {
    public UserDeserializer() {
    }

    @Override
    public User deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        User userObj = new User();

        if (json.getAsJsonObject().has("error")) {
            userObj.name = "com.tortedex.beqbe.ERROR";
            userObj.image = json.getAsJsonObject().get("description").getAsString();
        }else if (json.getAsJsonObject().has("user")) {
            JsonObject content = json.getAsJsonObject().get("user").getAsJsonObject();

            if (content != null) {
                Gson gson = new Gson();
                userObj = gson.fromJson(content, User.class);
            }
        } else if (json.getAsJsonObject().has("auth_token")) {
            JsonObject content = json.getAsJsonObject();

            // Login reply: token and id are required, and a missing one throws; private_group is
            // optional.
            userObj.auth_token = content.get("auth_token").getAsString();
            userObj.id = content.get("id").getAsInt();

            if (content.has("private_group")) {
                userObj.privateGroup = content.get("private_group").getAsString();
            }
        }

        return userObj;
    }
}
