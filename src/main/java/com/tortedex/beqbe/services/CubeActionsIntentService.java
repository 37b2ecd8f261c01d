/*
 * Runs on IntentService's worker thread, which handles one intent at a time, so the blocking
 * execute calls never run on the main thread. The static starters pack a Cube into an intent;
 * onHandleIntent builds a client and reads the token, then createCube or updateCube builds a JSON
 * body, uploading files through uploadAsset along the way, and sends one result broadcast. Any
 * IOException or RuntimeException ends the attempt with ERROR true, and uploads already done by
 * then stay on the servers.
 */
package com.tortedex.beqbe.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tortedex.beqbe.controllers.PendingCubeStore;
import com.tortedex.beqbe.model.Asset;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.Ingredient;
import com.tortedex.beqbe.retrofit.ApiFactory;
import com.tortedex.beqbe.retrofit.ApiFactory2;
import com.tortedex.beqbe.retrofit.BeqbeClient;
import com.tortedex.beqbe.retrofit.FileStackClient;
import com.tortedex.beqbe.utils.MediaTypes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Cache;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Response;

/**
 * Sends the user's cubes to the server: each ingredient's file goes to the file host and becomes
 * an asset, then the cube is created with its ingredients. Results come back as local broadcasts
 * carrying com.tortedex.beqbe.ERROR. A cube waits in PendingCubeStore until the server has it.
 */
public class CubeActionsIntentService extends IntentService {

    /**
     * Each action name also serves as the action of its result broadcast, so receivers listen for
     * the same string the request used.
     */
    public static final String ACTION_CUBE_CREATE = "com.tortedex.beqbe.services.action.CUBE_CREATE";
    public static final String ACTION_ING_UPLOADED = "com.tortedex.beqbe.services.action.ING_UPLOADED";

    /**
     * Set anew at the start of every handled intent and read by the helpers below.
     */
    private BeqbeClient beqbeClient;
    private String authToken;

    public CubeActionsIntentService() {
        super("CubeActionsIntentService");
    }

    /**
     * Broadcasts CUBE_CREATE with com.tortedex.beqbe.CUBE_ID and cube_slug, or with ERROR true.
     */
    public static void startCreateCube(Context context, Cube cube) {
        // Results arrive only through LocalBroadcastManager, so a caller must register for this
        // action to learn the outcome.
        Intent intent = new Intent(context, CubeActionsIntentService.class);
        intent.setAction(ACTION_CUBE_CREATE);
        intent.putExtra("com.tortedex.beqbe.CUBE", cube);
        context.startService(intent);
    }

    /**
     * Broadcasts ING_UPLOADED with the updated cube under com.tortedex.beqbe.CUBE, or with ERROR
     * true.
     */
    public static void updateCube(Context context, Cube cube, ArrayList<Ingredient> removed) {
        Intent intent = new Intent(context, CubeActionsIntentService.class);
        intent.setAction(ACTION_ING_UPLOADED);
        intent.putExtra("com.tortedex.beqbe.CUBE", cube);
        // removed may be null; the handler then sends an empty removed_ingredient_ids array.
        intent.putExtra("removed_ingredients", removed);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and no broadcast is sent for it.
        if (intent == null) {
            return;
        }
        // A 10 MiB cache (10 * 1024 * 1024 = 10485760 bytes) in the app's cache directory; the
        // client is rebuilt for each intent.
        beqbeClient = ApiFactory.create(BeqbeClient.class, new Cache(getCacheDir(), 10 * 1024 * 1024));
        // A missing token gives null, and Retrofit then sends the calls without the auth header.
        authToken = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE).getString("auth_token", null);

        // An unknown action falls through without any broadcast.
        if (ACTION_CUBE_CREATE.equals(intent.getAction())) {
            createCube((Cube) intent.getSerializableExtra("com.tortedex.beqbe.CUBE"));
        } else if (ACTION_ING_UPLOADED.equals(intent.getAction())) {
            updateCube((Cube) intent.getSerializableExtra("com.tortedex.beqbe.CUBE"),
                    (ArrayList<Ingredient>) intent.getSerializableExtra("removed_ingredients"));
        }
    }

    /**
     * The body is {"qube": {name, description, privacy_level, category_ids, tag_list,
     * thumbnail_id, ingredients: [...]}}; the server answers 201 {"id", "slug"}.
     */
    private void createCube(Cube cube) {
        // Recorded before any network work and removed only after a 201 whose id and slug were
        // read, so a failed or interrupted create leaves the cube in the store.
        PendingCubeStore.getInstance(this).addCubeIfAbsent(cube);
        Intent result = new Intent(ACTION_CUBE_CREATE);
        try {
            JsonObject qube = qubeFields(cube);
            // The cover is uploaded only when it has a local file path; otherwise thumbnail_id is
            // left out of the body.
            if (cube.thumbnail != null && !TextUtils.isEmpty(cube.thumbnail.filePath)) {
                qube.addProperty("thumbnail_id", uploadAsset(cube.thumbnail.filePath).id);
            }
            JsonArray ingredients = new JsonArray();
            // Every ingredient goes through ingredientJson here, with its uploads, in list order;
            // unlike an update, none is skipped by kind.
            for (Ingredient ingredient : cube.ingredients) {
                ingredients.add(ingredientJson(ingredient));
            }
            qube.add("ingredients", ingredients);
            JsonObject body = new JsonObject();
            body.add("qube", qube);

            Response<JsonElement> response = beqbeClient.createCube(body, authToken).execute();
            // Only 201 counts as success; a 200 or any other code is treated as a refusal.
            if (response.code() != 201 || response.body() == null) {
                throw new IOException("cube refused: " + response.code());
            }
            // A body without id or slug throws a runtime exception here, which the catch turns
            // into an error broadcast.
            JsonObject created = response.body().getAsJsonObject();
            result.putExtra("com.tortedex.beqbe.ERROR", false);
            result.putExtra("com.tortedex.beqbe.CUBE_ID", created.get("id").getAsInt());
            result.putExtra("cube_slug", created.get("slug").getAsString());
            PendingCubeStore.getInstance(this).removeCube(cube);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result.putExtra("com.tortedex.beqbe.ERROR", true);
        }
        // Sent exactly once per handled create, whether it succeeded or failed.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Shared by create and update; Gson turns the id and tag collections into JSON arrays, and a
     * null collection or string becomes JSON null.
     */
    private static JsonObject qubeFields(Cube cube) {
        Gson gson = new Gson();
        JsonObject qube = new JsonObject();
        qube.addProperty("name", cube.name);
        qube.addProperty("description", cube.description);
        qube.addProperty("privacy_level", cube.privacy_level);
        qube.add("category_ids", gson.toJsonTree(cube.category_ids));
        qube.add("tag_list", gson.toJsonTree(cube.tag_list));
        return qube;
    }

    /**
     * The body is {"qube": {name, description, privacy_level, category_ids, tag_list,
     * thumbnail_id (a new cover), ingredients: [...], removed_ingredient_ids: [...]}} (PUT, its
     * answer unread): a new ingredient, or one whose file changed, uploads its file first; the
     * others send their id and fields. The edit screen's header row is not an ingredient. The
     * broadcast carries the cube as the server then holds it.
     */
    private void updateCube(Cube cube, ArrayList<Ingredient> removed) {
        Intent result = new Intent(ACTION_ING_UPLOADED);
        try {
            JsonObject qube = qubeFields(cube);
            // A cover picked in the editor is a local file with no asset yet.
            if (cube.thumbnail != null && cube.thumbnail.id == 0 && !TextUtils.isEmpty(cube.thumbnail.filePath)) {
                qube.addProperty("thumbnail_id", uploadAsset(cube.thumbnail.filePath).id);
            }
            JsonArray ingredients = new JsonArray();
            for (Ingredient ingredient : cube.ingredients) {
                // Title and subtitle rows are skipped along with the header.
                if ("header".equals(ingredient.kind) || "title".equals(ingredient.kind) || "subtitle".equals(ingredient.kind)) {
                    continue;
                }
                // Only isNew and updateMedia lead to uploads; the other change flags are not read,
                // so every kept ingredient sends its fields whether edited or not.
                JsonObject json = ingredient.isNew || ingredient.updateMedia ? ingredientJson(ingredient) : ingredientFields(ingredient);
                // A new ingredient still has id 0 at this point and sends "id": 0.
                json.addProperty("id", ingredient.id);
                ingredients.add(json);
            }
            qube.add("ingredients", ingredients);
            JsonArray removedIds = new JsonArray();
            if (removed != null) {
                for (Ingredient ingredient : removed) {
                    removedIds.add(ingredient.id);
                }
            }
            qube.add("removed_ingredient_ids", removedIds);
            JsonObject body = new JsonObject();
            body.add("qube", qube);

            // The PUT answer body is not read; any 2xx code counts as success.
            Response<Void> response = beqbeClient.updateCube(cube.id, body, authToken).execute();
            if (!response.isSuccessful()) {
                throw new IOException("cube update refused: " + response.code());
            }
            // The cube is then read back with MediaTypes.privateGroup as its group and parsed with
            // a plain Gson, so ApiFactory's CubeDeserializer is not applied to it.
            Response<JsonElement> stored = beqbeClient.getQubeByIdJson(cube.id, authToken, MediaTypes.privateGroup).execute();
            if (stored.code() != 200 || stored.body() == null) {
                throw new IOException("updated cube not read: " + stored.code());
            }
            result.putExtra("com.tortedex.beqbe.ERROR", false);
            result.putExtra("com.tortedex.beqbe.CUBE", new Gson().fromJson(stored.body(), Cube.class));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result.putExtra("com.tortedex.beqbe.ERROR", true);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The base of every ingredient entry: kind, title, text, position and gap, with null strings
     * written as JSON null.
     */
    private static JsonObject ingredientFields(Ingredient ingredient) {
        JsonObject json = new JsonObject();
        json.addProperty("kind", ingredient.kind);
        json.addProperty("title", ingredient.title);
        json.addProperty("text", ingredient.text);
        json.addProperty("position", ingredient.position);
        json.addProperty("gap", ingredient.gap);
        return json;
    }

    /**
     * A video sends its clip as asset_id and its still as poster_id; a photo or audio its file as
     * asset_id; a text only its words.
     */
    private JsonObject ingredientJson(Ingredient ingredient) throws IOException {
        JsonObject json = ingredientFields(ingredient);
        // The clip is uploaded before the still, so a failure on the still leaves the clip's asset
        // already created.
        if ("video".equals(ingredient.kind)) {
            json.addProperty("asset_id", uploadAsset(ingredient.videoPath).id);
            // An edited video may come back without a still.
            if (!TextUtils.isEmpty(ingredient.filePath)) {
                json.addProperty("poster_id", uploadAsset(ingredient.filePath).id);
            }
        } else if (!TextUtils.isEmpty(ingredient.filePath)) {
            json.addProperty("asset_id", uploadAsset(ingredient.filePath).id);
        }
        return json;
    }

    /**
     * Uploads a file to the file host, whose answer's url ends in the file id, and registers that
     * id on the server as an asset (201 {"id", "fp_id"}).
     */
    private Asset uploadAsset(String path) throws IOException {
        File file = new File(path);
        // The mime type comes from the extension of the file name; for example "clip.mp4" gives
        // "video/mp4".
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        // A new file host client is built for every upload.
        FileStackClient fileHost = ApiFactory2.create(FileStackClient.class);
        Response<JsonElement> upload = fileHost.uploadFileBqb(file.getName(), RequestBody.create(MediaType.parse(mime), file), mime).execute();
        // The file host must answer 200 with a url field; any other answer becomes an IOException.
        if (upload.code() != 200 || upload.body() == null || !upload.body().getAsJsonObject().has("url")) {
            throw new IOException("upload of " + file.getName() + " failed: " + upload.code());
        }
        String url = upload.body().getAsJsonObject().get("url").getAsString();

        JsonObject asset = new JsonObject();
        // The file id is the text after the last "/": ".../store/Xy9" gives "Xy9", and a url with
        // no "/" is used whole.
        asset.addProperty("fp_id", url.substring(url.lastIndexOf('/') + 1));
        asset.addProperty("content_type", mime);
        JsonObject body = new JsonObject();
        body.add("asset", asset);
        // The registration uses the backend client and the current token, and must answer 201.
        Response<JsonElement> created = beqbeClient.createAsset(body, authToken).execute();
        if (created.code() != 201 || created.body() == null) {
            throw new IOException("asset of " + file.getName() + " refused: " + created.code());
        }
        // The callers in this class use only the id of the parsed Asset.
        return new Gson().fromJson(created.body(), Asset.class);
    }
}
