/*
 * Checks that one Gson instance, with the User and Cube deserializers registered, turns every
 * shape of server answer into model objects. Each test parses literal JSON and reads the resulting
 * fields, so a change in either deserializer's key handling shows up here.
 */
package com.tortedex.beqbe.deserializers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DeserializersTest {
    /**
     * Registering the adapters makes fromJson for User.class and Cube.class go through
     * UserDeserializer and CubeDeserializer instead of Gson's field-by-field mapping, which would
     * not unwrap "user" or "qube".
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(User.class, new UserDeserializer())
            .registerTypeAdapter(Cube.class, new CubeDeserializer())
            .create();

    /** Each login answer: an error, a wrapped user, a bare token; anything else is an empty user. */
    @Test
    public void loginAnswers() {
        // An error body becomes a User rather than an exception: the marker goes into name and the
        // description into image, so callers tell errors apart by name.
        User error = gson.fromJson("{\"error\":\"unconfirmed\",\"description\":\"Confirm your email\"}", User.class);
        assertEquals("com.tortedex.beqbe.ERROR", error.name);
        assertEquals("Confirm your email", error.image);

        User wrapped = gson.fromJson("{\"user\":{\"id\":7,\"name\":\"Ana\",\"auth_token\":\"t7\",\"private_group\":\"g\"}}", User.class);
        assertEquals(7, wrapped.id);
        assertEquals("t7", wrapped.auth_token);
        assertEquals("g", wrapped.privateGroup);

        User token = gson.fromJson("{\"auth_token\":\"t9\",\"id\":9,\"private_group\":\"team\"}", User.class);
        assertEquals("t9", token.auth_token);
        assertEquals(9, token.id);
        assertEquals("team", token.privateGroup);

        // A body with none of the known keys still yields a User, with a null token and id 0, so
        // callers must check the token rather than test for null.
        User other = gson.fromJson("{\"status\":\"ok\"}", User.class);
        assertNull(other.auth_token);
        assertEquals(0, other.id);
    }

    /** A cube comes bare or under "qube"; profile_info is copied into profileInfo. */
    @Test
    public void cubeAnswers() {
        String body = "{\"id\":3,\"name\":\"Tapas\",\"updated_at\":\"2020-05-01T10:15:30Z\","
                + "\"ingredients\":[{\"id\":1,\"kind\":\"text\",\"position\":0}],"
                + "\"profile_info\":{\"city\":\"Bilbao\",\"web\":\"tapas.example\"}}";
        // The same body is parsed bare and wrapped under "qube", so both paths must produce
        // identical cubes.
        for (String json : new String[]{body, "{\"qube\":" + body + "}"}) {
            Cube cube = gson.fromJson(json, Cube.class);
            assertEquals(3, cube.id);
            assertEquals("Tapas", cube.name);
            // The timestamp is read as UTC: 2020-05-01 00:00Z is 1588291200 s, plus 10:15:30
            // (36930 s) gives 1588328130 s, or 1588328130000 ms.
            assertEquals(new Date(1588328130000L), cube.updated_at);
            assertEquals("text", cube.ingredients.get(0).kind);
            assertEquals("Bilbao", cube.profileInfo.get("city"));
            assertEquals("tapas.example", cube.profileInfo.get("web"));
        }
        // An array is not an object, so the cube deserializer must throw JsonParseException;
        // fail() runs only if it returns normally.
        try {
            gson.fromJson("[1]", Cube.class);
            fail();
        } catch (JsonParseException expected) {
        }
    }
}
