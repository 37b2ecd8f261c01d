/*
 * Turns a cube JSON response into a Cube, taking either a bare cube object or one wrapped under
 * "qube". A plain Gson maps the fields, then each "profile_info" entry is copied into the cube's
 * profileInfo map as a string.
 */
package com.tortedex.beqbe.deserializers;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.tortedex.beqbe.model.Cube;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;

public class CubeDeserializer implements JsonDeserializer<Cube> {
    public CubeDeserializer() {
    }

    @Override
    public Cube deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        JsonElement content = json.getAsJsonObject();
        if (json.getAsJsonObject().has("qube")) {
            content = json.getAsJsonObject().get("qube");
        }

        Cube cube = new Cube();

        if(content != null) {
            JsonObject cubeJson = content.getAsJsonObject();
            Gson gson = new Gson();
            // A fresh Gson with no adapters maps the fields by reflection; passing Cube.class to
            // context would come back to this deserializer where it is registered.
            cube = gson.fromJson(cubeJson, Cube.class);

            if (cubeJson.has("profile_info")) {
                try {
                    Set<Map.Entry<String, JsonElement>> entries = cubeJson.getAsJsonObject("profile_info").entrySet();

                    for (Map.Entry<String, JsonElement> entry : entries) {
                        // getAsString throws for a nested object, a JSON null or an array not of
                        // exactly one element; the catch logs it, keeps the entries already copied
                        // and still returns the cube.
                        cube.profileInfo.put(entry.getKey(), entry.getValue().getAsString());
                    }
                } catch (Exception e) {
                    Log.e("PARSE_ERROR", e.getLocalizedMessage());
                }
            }
        }

        return cube;
    }
}
