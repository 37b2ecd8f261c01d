/*
 * Runs the app's server requests in the background. Each static start helper packs an action
 * string and extras into an explicit Intent. The platform queues these intents, and onHandleIntent
 * matches the action to a private method that runs one or more Retrofit calls synchronously on the
 * worker thread. Results are parsed with Gson and often saved to a store singleton, to the
 * MyApp_Settings preferences or to a JSON file under getFilesDir(). They are then announced with a
 * LocalBroadcastManager broadcast, usually on the same action string. The auth token is read again
 * from preferences for each non-null intent, and login handlers replace it in memory, so calls
 * chained after a login in the same intent use the new token.
 */
package com.tortedex.beqbe.services;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.webkit.MimeTypeMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.tortedex.beqbe.controllers.AlertStore;
import com.tortedex.beqbe.controllers.BoxStore;
import com.tortedex.beqbe.controllers.CategoryStore;
import com.tortedex.beqbe.controllers.ConversationStore;
import com.tortedex.beqbe.controllers.CreationStore;
import com.tortedex.beqbe.controllers.CreationsFileStore;
import com.tortedex.beqbe.controllers.EmailResponseStore;
import com.tortedex.beqbe.controllers.FollowedStore;
import com.tortedex.beqbe.controllers.FollowerStore;
import com.tortedex.beqbe.controllers.GridCache;
import com.tortedex.beqbe.controllers.MessageStore;
import com.tortedex.beqbe.controllers.CubeStore;
import com.tortedex.beqbe.controllers.ProfileController;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Alert;
import com.tortedex.beqbe.model.Alerts;
import com.tortedex.beqbe.model.Asset;
import com.tortedex.beqbe.model.BoxesNew;
import com.tortedex.beqbe.model.Categories;
import com.tortedex.beqbe.model.Conversation;
import com.tortedex.beqbe.model.Conversations;
import com.tortedex.beqbe.model.Creations;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.Cubes;
import com.tortedex.beqbe.model.CubesGrid;
import com.tortedex.beqbe.model.EmailsResponse;
import com.tortedex.beqbe.model.Followed;
import com.tortedex.beqbe.model.Followeds;
import com.tortedex.beqbe.model.Follower;
import com.tortedex.beqbe.model.Followers;
import com.tortedex.beqbe.model.Friends;
import com.tortedex.beqbe.model.Grid;
import com.tortedex.beqbe.model.Ingredient;
import com.tortedex.beqbe.model.Link;
import com.tortedex.beqbe.model.Message;
import com.tortedex.beqbe.model.Messages;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.model.User;
import com.tortedex.beqbe.retrofit.ApiFactory;
import com.tortedex.beqbe.retrofit.BeqbeClient;
import com.tortedex.beqbe.retrofit.FileStackClient;
import com.tortedex.beqbe.retrofit.ApiFactory2;
import com.tortedex.beqbe.utils.MediaTypes;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import okhttp3.Cache;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Runs every server request for the app as a blocking call on the IntentService worker thread.
 * Intents are handled one at a time, in arrival order. Each start* helper builds an explicit
 * intent with an action and extras. Each handler reports back through LocalBroadcastManager on an
 * action string, with a boolean under the "com.tortedex.beqbe.ERROR" key.
 */
public class MyIntentService extends IntentService {
    /**
     * Each action string is both the request key and, in most handlers, the broadcast action, so a
     * receiver must register for the exact string the matching handler sends. The register and
     * login actions carry a different prefix from the rest, so filtering broadcasts by the shared
     * prefix would miss them.
     */
    private static final String ACTION_REGISTER = "com.bpmsocialmedia.services.action.REGISTER";
    private static final String ACTION_LOGIN = "com.bpmsocialmedia.services.action.LOGIN";
    /**
     * onHandleIntent dispatches this action to loginUserFb, which broadcasts its result on
     * ACTION_LOGIN, not on this string, so a normal login and this one share a single receiver.
     */
    private static final String ACTION_LOGIN_FB = "com.tortedex.beqbe.services.action.LOGIN_FB";
    private static final String ACTION_GET_CREATIONS = "com.tortedex.beqbe.services.action.GET_CREATIONS";
    private static final String ACTION_GET_BUSINESS = "com.tortedex.beqbe.services.action.GET_BUSINESS";
    private static final String ACTION_GET_BOXES = "com.tortedex.beqbe.services.action.GET_BOXES";
    private static final String ACTION_GET_FOLLOWERS = "com.tortedex.beqbe.services.action.GET_FOLLOWERS";
    private static final String ACTION_GET_FOLLOWED = "com.tortedex.beqbe.services.action.GET_FOLLOWED";
    private static final String ACTION_GET_CUBE = "com.tortedex.beqbe.services.action.GET_CUBE";
    private static final String ACTION_GET_CUBE_BYSLUG = "com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG";
    /**
     * Sent to a slug lookup that uses the Retrofit overload without the auth token, so it works
     * before login.
     */
    private static final String ACTION_GET_CUBE_BYSLUG_NOTOKEN = "com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG_NOTOKEN";
    private static final String ACTION_GET_PROFILE = "com.tortedex.beqbe.services.action.GET_PROFILE";
    private static final String ACTION_GET_PROFILE_BYSLUG = "com.tortedex.beqbe.services.action.GET_PROFILE_BYSLUG";
    private static final String ACTION_GET_CATEGORIES = "com.tortedex.beqbe.services.action.GET_CATEGORIES";
    private static final String ACTION_UPDATE_PROFILE = "com.tortedex.beqbe.services.action.UPDATE_PROFILE";
    private static final String ACTION_UPDATE_PROFILE_IMAGE = "com.tortedex.beqbe.services.action.UPDATE_PROFILE_IMAGE";
    private static final String ACTION_GET_BEQBE_CONTACTS = "com.tortedex.beqbe.services.action.GET_BEQBE_CONTACTS";
    private static final String ACTION_GET_BEQBE_CONTACTS_FROM_PHONE = "com.tortedex.beqbe.services.action.GET_BEQBE_CONTACTS_FROM_PHONE";
    private static final String ACTION_GET_ALERTS = "com.tortedex.beqbe.services.action.GET_ALERTS";
    private static final String ACTION_GET_CONVERSATIONS = "com.tortedex.beqbe.services.action.GET_CONVERSATIONS";
    private static final String ACTION_GET_MESSAGES = "com.tortedex.beqbe.services.action.GET_MESSAGES";
    private static final String ACTION_CREATE_MESSAGE = "com.tortedex.beqbe.services.action.CREATE_MESSAGE";
    /**
     * One request marks one message, with or without a user id. Both variants broadcast back on
     * this same action.
     */
    private static final String ACTION_MARK_MESSAGE_AS_READ = "com.tortedex.beqbe.services.action.MARK_MSG_AS_READ";
    /**
     * No start helper here builds this action. onHandleIntent reads a "messages" extra that may be
     * a Messages object or an ArrayList of Message, and marks each one with its own request.
     */
    private static final String ACTION_MARK_MESSAGES_AS_READ = "com.tortedex.beqbe.services.action.MARK_MSGS_AS_READ";
    private static final String ACTION_SEND_SHARE = "com.tortedex.beqbe.services.action.SEND_SHARE";
    private static final String ACTION_FOLLOW_USER = "com.tortedex.beqbe.services.action.FOLLOW_USER";
    private static final String ACTION_UNFOLLOW_USER = "com.tortedex.beqbe.services.action.UNFOLLOW_USER";
    private static final String ACTION_UNSAVE_CUBE = "com.tortedex.beqbe.services.action.UNSAVE_CUBE";
    private static final String ACTION_RECOVER_PASSWORD = "com.tortedex.beqbe.services.action.RECOVER_PASSWORD";
    private static final String ACTION_SEND_INVITES = "com.tortedex.beqbe.services.action.SEND_INVITES";
    private static final String ACTION_CLOSE_SESSION = "com.tortedex.beqbe.services.action.CLOSE_SESSION";
    private static final String ACTION_GET_AGENDA = "com.tortedex.beqbe.services.action.GET_AGENDA";
    /**
     * The handler for this action reads its id from the "IngredientId" extra, not from a
     * com.tortedex.beqbe key like the other actions.
     */
    private static final String ACTION_GO_TO_WEBINAR_URL = "com.tortedex.beqbe.services.action.GO_TO_WEBINAR_URL";
    private static final String ACTION_UPDATE_FCM_TOKEN = "com.tortedex.beqbe.services.action.UPDATE_FCM_TOKEN";
    private static final String ACTION_UPDATE_LINKS = "com.tortedex.beqbe.services.action.UPDATE_LINKS";

    /**
     * Reloaded from preferences at the start of each handled intent, and overwritten in memory by
     * loginUser and loginUserFb. It is null when no token is stored; fetchGrid and search test
     * that to pick endpoints that take no token.
     */
    private String authToken;
    /**
     * Built lazily on the first intent and then reused, so its OkHttp disk cache lives in
     * getCacheDir() for as long as this service instance does.
     */
    private BeqbeClient beqbeClient;


    /**
     * The name passed to IntentService names its worker thread; every request below runs there,
     * one intent at a time.
     */
    public MyIntentService() {
        super("MyIntentService");
    }

    /**
     * Uses an inline action literal with no constant; onHandleIntent compares against the same
     * literal. Only files inside getCacheDir() are deleted, which includes the HTTP cache of
     * beqbeClient.
     */
    public static void startClearCache(Context context) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction("com.tortedex.beqbe.services.action.CLEAR_CACHE");
        context.startService(intent);
    }

    /**
     * The handler logs out on the server, wipes local data only if the server answers 204, and
     * then signs out of Google when the settings flag is_google_login is set.
     */
    public static void startCloseSession(Context context) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_CLOSE_SESSION);
        context.startService(intent);
    }

    /**
     * The handler reads the Asset back with getSerializableExtra and needs its filePath to point
     * to a readable local image file.
     */
    public static void startUpdateProfileImage(Context context, Asset asset) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_UPDATE_PROFILE_IMAGE);
        intent.putExtra("asset", asset);
        context.startService(intent);
    }

    /**
     * Without a user_id extra the handler falls back to the plain mark-as-read call. A msgId of
     * zero or less makes the handler do nothing and send no broadcast.
     */
    public static void startMarkMessageAsRead(Context context, int msgId) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra("msg_id", msgId);
        intent.setAction(ACTION_MARK_MESSAGE_AS_READ);
        context.startService(intent);
    }

    /**
     * The per-user call is used only when both ids are positive. If userId is zero or less, the
     * same intent goes to the plain mark-as-read call instead.
     */
    public static void startMarkMessageAsReadForUser(Context context, int msgId, int userId) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("user_id", userId);
        intent.setAction(ACTION_MARK_MESSAGE_AS_READ);
        context.startService(intent);
    }

    /**
     * A null or empty token is dropped in onHandleIntent, with no request and no broadcast.
     */
    public static void startUpdateFcmToken(Context context, String token) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_UPDATE_FCM_TOKEN);
        intent.putExtra("com.tortedex.beqbe.FCM_TOKEN", token);
        context.startService(intent);
    }

    /**
     * The handler makes two calls in order, user fields and then the profile cube name and
     * description, and reports both through one ACTION_UPDATE_PROFILE broadcast.
     */
    public static void startUpdateProfile(Context context, Profile profile) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_UPDATE_PROFILE);
        intent.putExtra("com.tortedex.beqbe.PROFILE",profile);
        context.startService(intent);
    }

    /**
     * When registration returns an id, the handler goes on to log in with the same email and
     * password, so the app ends up with a stored token without a second user action.
     */
    public static void startRegister(Context context, User user) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_REGISTER);
        intent.putExtra("com.tortedex.beqbe.USER", user);
        context.startService(intent);
    }

    /**
     * On success the handler stores the token, user id and private group, then warms the profile,
     * category, alert, conversation and contact data before it broadcasts on ACTION_LOGIN.
     */
    public static void startLogin(Context context, String user, String pass) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_LOGIN);
        intent.putExtra("com.tortedex.beqbe.USER_EMAIL",user);
        intent.putExtra("com.tortedex.beqbe.USER_PASS",pass);
        context.startService(intent);
    }

    /**
     * The User is sent as the request body. The result arrives on ACTION_LOGIN, not on
     * ACTION_LOGIN_FB.
     */
    public static void startLoginFb(Context context, User user) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_LOGIN_FB);
        intent.putExtra("com.tortedex.beqbe.USER",user);
        context.startService(intent);
    }

    /**
     * catId 0 asks for the unfiltered grid, whose endpoints take no page. Any other id asks for
     * that category with the given page. If the page extra is absent, the handler passes -1.
     */
    public static void startGetGrid(Context context, int catId, int page) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction("com.tortedex.beqbe.services.action.GET_GRID");
        intent.putExtra("com.tortedex.beqbe.CATID", catId);
        intent.putExtra("com.tortedex.beqbe.PAGES",page);
        context.startService(intent);
    }

    /**
     * Shares ACTION_GET_CREATIONS with startGetCreationsByCube. The handler tells them apart by
     * which id extra is non-zero, and the cube id wins when both are set. A boxId of 0 with no
     * cube id gets an immediate error broadcast.
     */
    public static void startGetCreations(Context context, int boxId, boolean isMine) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra("com.tortedex.beqbe.BOX_ID",boxId);
        intent.putExtra("com.tortedex.beqbe.IS_MINE",isMine);
        intent.setAction(ACTION_GET_CREATIONS);
        context.startService(intent);
    }

    /**
     * The cube branch never reads IS_MINE, so this helper leaves it out. A cubeId of 0 makes the
     * handler report an error at once.
     */
    public static void startGetCreationsByCube(Context context, int cubeId) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra("com.tortedex.beqbe.CUBE_ID",cubeId);
        intent.setAction(ACTION_GET_CREATIONS);
        context.startService(intent);
    }

    /**
     * Only a fresh answer for the logged-in user's own cube is written to BoxStore. Answers for
     * other cubes are only broadcast.
     */
    public static void startGetBoxes(Context context, int cubeId) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_BOXES);
        intent.putExtra("com.tortedex.beqbe.CUBE_ID",cubeId);
        context.startService(intent);
    }

    /**
     * When the extra is absent the handler defaults the page to 1. Page 0 makes new followers go
     * to the front of the stored list when the cube is the user's own profile.
     */
    public static void startGetFollowers(Context context, int cubeId, int page) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_FOLLOWERS);
        intent.putExtra("com.tortedex.beqbe.CUBE_ID",cubeId);
        intent.putExtra("com.tortedex.beqbe.FOLLOWERS_PAGE", page);
        context.startService(intent);
    }

    /**
     * Follows the same paging and merge rules as startGetFollowers, applied to FollowedStore.
     */
    public static void startGetFollowed(Context context, int cubeId, int page) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_FOLLOWED);
        intent.putExtra("com.tortedex.beqbe.CUBE_ID",cubeId);
        intent.putExtra("com.tortedex.beqbe.FOLLOWEDS_PAGE", page);
        context.startService(intent);
    }

    /**
     * A "saved" extra set to true would make the handler broadcast an already-saved error without
     * calling the server. This helper never sets it, so its requests always reach saveCube.
     */
    public static void startActionSaveCube(Context context, int cubeId) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction("com.tortedex.beqbe.services.action.SAVE_CUBE");
        intent.putExtra("com.tortedex.beqbe.CUBE_ID",cubeId);
        context.startService(intent);
    }

    public static void startActionUnsaveCube(Context context, int cubeId) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_UNSAVE_CUBE);
        intent.putExtra("com.tortedex.beqbe.CUBE_ID",cubeId);
        context.startService(intent);
    }

    public static void startActionGetCube(Context context, int cubeId) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_CUBE);
        intent.putExtra("com.tortedex.beqbe.CUBE_ID",cubeId);
        context.startService(intent);
    }

    /**
     * Unlike the no-token variant, this lookup sends the auth token. A 200 answer whose body is
     * not a JSON object is reported as an error.
     */
    public static void startActionGetCubeBySlug(Context context, String cubeSlug) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_CUBE_BYSLUG);
        intent.putExtra("com.tortedex.beqbe.CUBE_SLUG",cubeSlug);
        context.startService(intent);
    }

    public static void startGetCubeBySlugNoToken(Context context, String cubeSlug) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_CUBE_BYSLUG_NOTOKEN);
        intent.putExtra("com.tortedex.beqbe.CUBE_SLUG",cubeSlug);
        context.startService(intent);
    }

    /**
     * With myProfile true, the loaded profile also becomes the stored current profile, fills
     * PROFILE_ID if it is unset, and may resend the FCM token.
     */
    public static void startGetProfile(Context context, int cubeId, boolean myProfile) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_PROFILE);
        intent.putExtra("com.tortedex.beqbe.CUBE_ID",cubeId);
        intent.putExtra("com.tortedex.beqbe.IS_MINE",myProfile);
        context.startService(intent);
    }

    /**
     * The broadcast answer carries only the creator's user id under USER_ID, not the profile
     * itself.
     */
    public static void startActionGetProfileBySlug(Context context, String profileSlug) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_PROFILE_BYSLUG);
        intent.putExtra("com.tortedex.beqbe.PROFILE_SLUG",profileSlug);
        context.startService(intent);
    }

    public static void startGetCategories(Context context) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_CATEGORIES);
        context.startService(intent);
    }

    /**
     * The page goes under the plain "page" key, which the handler defaults to 1 when it is
     * missing.
     */
    public static void startSearch(Context context, String search, int page) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction("com.tortedex.beqbe.services.action.SEARCH");
        intent.putExtra("com.tortedex.beqbe.STRING_TO_SEARCH",search);
        intent.putExtra("page", page);
        context.startService(intent);
    }

    /**
     * Page 0 makes the handler ask for up to 1000 conversations instead of the usual page of 20.
     */
    public static void startGetConversations(Context context, int page) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra("page", page);
        intent.setAction(ACTION_GET_CONVERSATIONS);
        context.startService(intent);
    }

    /**
     * A convId of zero or less is ignored by the handler, with no broadcast.
     */
    public static void startGetMessages(Context context, int convId) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra("conv_id",convId);
        intent.setAction(ACTION_GET_MESSAGES);
        context.startService(intent);
    }

    /**
     * Page 0 asks for up to 1000 alerts instead of 20, which is how the login warm-up fetches them
     * all.
     */
    public static void startGetAlerts(Context context, int page) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra("page",page);
        intent.setAction(ACTION_GET_ALERTS);
        context.startService(intent);
    }

    /**
     * Puts the recipient under user_id. If an intent also carries conv_id, the handler routes it
     * as a conversation message instead.
     */
    public static void startCreateUserMessage(Context context, int userId, String text) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra("user_id",userId);
        intent.putExtra("text",text);
        intent.setAction(ACTION_CREATE_MESSAGE);
        context.startService(intent);
    }

    /**
     * The handler checks conv_id before user_id, so this intent always takes the conversation
     * branch. Empty text or a zero id is dropped silently.
     */
    public static void startCreateConversationMessage(Context context, int convId, String text) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra("conv_id",convId);
        intent.putExtra("text",text);
        intent.setAction(ACTION_CREATE_MESSAGE);
        context.startService(intent);
    }

    /**
     * Fire and forget: the handler posts the share record, ignores the reply, and broadcasts
     * nothing.
     */
    public static void startSendShare(Context context, int cubeId, String platform) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_SEND_SHARE);
        intent.putExtra("com.tortedex.beqbe.CUBE_ID", cubeId);
        intent.putExtra("com.tortedex.beqbe.SOCIAL", platform);
        context.startService(intent);
    }

    public static void startFollowUser(Context context, int cubeId) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_FOLLOW_USER);
        intent.putExtra("com.tortedex.beqbe.CUBE_ID", cubeId);
        context.startService(intent);
    }

    public static void startUnfollowUser(Context context, int cubeId) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_UNFOLLOW_USER);
        intent.putExtra("com.tortedex.beqbe.CUBE_ID", cubeId);
        context.startService(intent);
    }

    /**
     * A 401 reply adds a "user does not exist" text to the error broadcast. Other failures send
     * ERROR true with no text.
     */
    public static void startRecoverPassword(Context context, String email) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_RECOVER_PASSWORD);
        intent.putExtra("com.tortedex.beqbe.USER_EMAIL", email);
        context.startService(intent);
    }

    /**
     * Page 0 asks for up to 1000 contacts instead of 20.
     */
    public static void startGetFriends(Context context, int page) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra("page", page);
        intent.setAction(ACTION_GET_BEQBE_CONTACTS);
        context.startService(intent);
    }

    /**
     * Null entries and entries that do not match Patterns.EMAIL_ADDRESS are dropped before the
     * comma-joined list is sent to the server.
     */
    public static void startGetContactsFromPhone(Context context, ArrayList<String> contacts) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra("emails", contacts);
        intent.setAction(ACTION_GET_BEQBE_CONTACTS_FROM_PHONE);
        context.startService(intent);
    }

    /**
     * Filtered and joined the same way as startGetContactsFromPhone. Only a 200 reply counts as
     * success.
     */
    public static void startSendInvites(Context context, ArrayList<String> contacts) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra("emails", contacts);
        intent.setAction(ACTION_SEND_INVITES);
        context.startService(intent);
    }

    /**
     * The handler deletes every link in oldLinks before it posts each link in newLinks. Each call
     * blocks and its reply is ignored, so a link present in both lists is deleted and then sent
     * again.
     */
    public static void startUpdateLinks(Context c, ArrayList<Link> oldLinks, ArrayList<Link> newLinks) {
        Intent intent = new Intent(c, MyIntentService.class);
        intent.setAction(MyIntentService.ACTION_UPDATE_LINKS);
        intent.putExtra("com.tortedex.beqbe.services.action.USER_LINKS_OLD",oldLinks);
        intent.putExtra("com.tortedex.beqbe.services.action.USER_LINKS",newLinks);
        c.startService(intent);
    }

    /**
     * A null fromDate makes the handler ask for the agenda without a start, limited to 200
     * entries. A given date asks for up to 100 entries from that date.
     */
    public static void startGetAgenda(Context context, String fromDate) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_AGENDA);
        intent.putExtra("com.tortedex.beqbe.FROM",fromDate);
        context.startService(intent);
    }

    /**
     * Runs on the worker thread for one intent at a time. Each branch reads its extras under the
     * same keys its start helper wrote, then calls one handler method, which in most cases ends
     * with a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The client and its 10 MiB response cache are created only once per service instance. A
        // CLEAR_CACHE request empties the same directory that backs this cache.
        if (beqbeClient == null) {
            beqbeClient = ApiFactory.create(BeqbeClient.class, new Cache(this.getCacheDir(),10 * 1024 * 1024));
        }

        if (intent != null) {
            // Reading the token for every intent picks up a login or logout stored by an earlier
            // request. A null default tells the grid and search handlers to use their endpoints
            // without a token.
            SharedPreferences settings = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
            authToken = settings.getString("auth_token",null);
            final String action = intent.getAction();
            if (ACTION_REGISTER.equals(action)) {
                final User user = (User) intent.getSerializableExtra("com.tortedex.beqbe.USER");
                registerUser(user);
            } else if (ACTION_LOGIN.equals(action)) {
                final String password = intent.getStringExtra("com.tortedex.beqbe.USER_PASS");
                final String username = intent.getStringExtra("com.tortedex.beqbe.USER_EMAIL");
                // sendUpdate is true here so the caller hears the result. registerUser passes
                // false, because it sends its own ACTION_REGISTER broadcast.
                loginUser(password, username, true);
            } else if (ACTION_LOGIN_FB.equals(action)) {
                final User user = (User) intent.getSerializableExtra("com.tortedex.beqbe.USER");
                loginUserFb(user);
            } else if (ACTION_GET_PROFILE.equals(action)) {
                 int cubeId = intent.getIntExtra("com.tortedex.beqbe.CUBE_ID", 0);
                 boolean isMine = intent.getBooleanExtra("com.tortedex.beqbe.IS_MINE", false);
                 fetchProfile(cubeId, isMine, true);
            } else if (ACTION_GET_CATEGORIES.equals(action)) {
                fetchCategories(true);
            } else if(ACTION_GET_CREATIONS.equals(action)) {
                int cubeId = intent.getIntExtra("com.tortedex.beqbe.CUBE_ID", 0);
                int boxId = intent.getIntExtra("com.tortedex.beqbe.BOX_ID", 0);
                // With neither id set there is nothing to fetch, so an error is broadcast right
                // away on the same action.
                if(cubeId == 0 && boxId == 0) {
                    final Intent broadcastIntent = new Intent(action);
                    broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                } else if (cubeId != 0) {
                    fetchCreations(cubeId);
                } else {
                    boolean isMine = intent.getBooleanExtra("com.tortedex.beqbe.IS_MINE", false);
                    fetchCreationsFromBox(boxId, isMine);
                }
            } else if(ACTION_GET_BUSINESS.equals(action)) {
                fetchBusiness();
            } else if(ACTION_GET_BOXES.equals(action)) {
                int cubeId = intent.getIntExtra("com.tortedex.beqbe.CUBE_ID", 0);
                fetchBoxes(cubeId);
            } else if(ACTION_GET_FOLLOWERS.equals(action)) {
                int cubeId = intent.getIntExtra("com.tortedex.beqbe.CUBE_ID", 0);
                int page = intent.getIntExtra("com.tortedex.beqbe.FOLLOWERS_PAGE", 1);
                fetchFollowers(cubeId, page);
            } else if(ACTION_GET_FOLLOWED.equals(action)) {
                int cubeId = intent.getIntExtra("com.tortedex.beqbe.CUBE_ID", 0);
                int page = intent.getIntExtra("com.tortedex.beqbe.FOLLOWEDS_PAGE", 1);
                fetchFollowed(cubeId, page);
            } else if(ACTION_GET_CUBE.equals(action)) {
                int cubeId = intent.getIntExtra("com.tortedex.beqbe.CUBE_ID", 0);
                fetchCube(cubeId);
            } else if(ACTION_GET_CUBE_BYSLUG.equals(action)) {
                String cubeSlug = intent.getStringExtra("com.tortedex.beqbe.CUBE_SLUG");
                fetchCubeBySlug(cubeSlug);
            }else if(ACTION_GET_CUBE_BYSLUG_NOTOKEN.equals(action)) {
                String cubeSlug = intent.getStringExtra("com.tortedex.beqbe.CUBE_SLUG");
                fetchCubeBySlugNoToken(cubeSlug);
            } else if(ACTION_GET_PROFILE_BYSLUG.equals(action)) {
                String profileSlug = intent.getStringExtra("com.tortedex.beqbe.PROFILE_SLUG");
                fetchProfileBySlug(profileSlug);
            } else if(ACTION_UPDATE_PROFILE.equals(action)) {
                Profile profile = (Profile) intent.getSerializableExtra("com.tortedex.beqbe.PROFILE");
                updateProfileUser(profile);
            } else if(ACTION_UPDATE_PROFILE_IMAGE.equals(action)) {
                Asset asset = (Asset) intent.getSerializableExtra("asset");
                uploadProfileImage(asset);
            } else if(ACTION_UPDATE_LINKS.equals(action)) {
                // Both lists are read as unchecked casts of Serializable extras written by
                // startUpdateLinks.
                ArrayList<Link> newLinks = (ArrayList<Link>) intent.getSerializableExtra("com.tortedex.beqbe.services.action.USER_LINKS");
                ArrayList<Link> oldLinks = (ArrayList<Link>) intent.getSerializableExtra("com.tortedex.beqbe.services.action.USER_LINKS_OLD");
                // Deletions finish before any new link is posted. No broadcast follows either
                // loop.
                for (Link link : oldLinks) {
                    deleteProfileLink(link);
                }
                for (Link link : newLinks) {
                    updateProfileLink(link);
                }
            }
            else if("com.tortedex.beqbe.services.action.GET_GRID".equals(action)){
                int catId = intent.getIntExtra("com.tortedex.beqbe.CATID", 0);
                // -1 marks a missing page extra and is passed through unchanged. fetchGrid uses
                // the page only when catId is non-zero.
                int pages = intent.getIntExtra("com.tortedex.beqbe.PAGES", -1);
                fetchGrid(catId, pages);
            } else if("com.tortedex.beqbe.services.action.SEARCH".equals(action)) {
                String toSearch = intent.getStringExtra("com.tortedex.beqbe.STRING_TO_SEARCH");
                int page = intent.getIntExtra("page",1);
                search(toSearch,page);
            }
            else if (ACTION_GET_BEQBE_CONTACTS.equals(action)) {
                int page = intent.getIntExtra("page", 1);
                fetchBeqbeContacts(page, true);
            }
            else if (ACTION_GET_BEQBE_CONTACTS_FROM_PHONE.equals(action)) {
                ArrayList<String> contacts = (ArrayList<String>) intent.getSerializableExtra("emails");
                checkFriends(contacts);
            }
            else if (ACTION_GET_ALERTS.equals(action)) {
                int page = intent.getIntExtra("page", 1);
                fetchAlerts(page, true);
            }
            else if (ACTION_GET_CONVERSATIONS.equals(action)) {
                int page = intent.getIntExtra("page", 1);
                fetchConversations(page, true);
            }
            else if (ACTION_MARK_MESSAGE_AS_READ.equals(action)) {
                final int msgId = intent.getIntExtra("msg_id", 0);
                int userId = intent.getIntExtra("user_id",0);
                // Both ids must be positive for the per-user endpoint. A positive msgId alone uses
                // the plain endpoint, and a msgId of zero or less does nothing.
                if (msgId > 0 && userId > 0) {
                    markMessageAsReadForUser(msgId,userId);
                } else if (msgId > 0) {
                    markMessageAsRead(msgId);
                }
            } else if (ACTION_MARK_MESSAGES_AS_READ.equals(action)) {
                Object obj = intent.getSerializableExtra("messages");
                // The extra is fetched again for the cast. Any value that is not a Messages object
                // is assumed to be an ArrayList of Message and wrapped.
                Messages msgs = obj instanceof Messages ? (Messages) intent.getSerializableExtra("messages") :
                        new Messages((ArrayList<Message>) intent.getSerializableExtra("messages"));
                // Only unread messages with a positive id are marked. Each gets its own request
                // and its own ACTION_MARK_MESSAGE_AS_READ broadcast, with the sender id passed as
                // the user.
                for (Message msg : msgs) {
                    if (msg.unread && msg.id > 0) {
                        markMessageAsReadForUser(msg.id, msg.sender_id);
                    }
                }
            }
            else if (ACTION_GET_MESSAGES.equals(action)) {
                int convId = intent.getIntExtra("conv_id", 0);
                if (convId > 0) {
                    fetchMessages(convId);
                }

            } else if ("com.tortedex.beqbe.services.action.CLEAR_CACHE".equals(action)) {
                // Removes files at every depth below getCacheDir(), including the HTTP cache
                // files, but leaves the directories in place. Nothing is broadcast.
                deleteRecursively(getCacheDir());
            } else if (ACTION_CREATE_MESSAGE.equals(action)) {
                String message = intent.getStringExtra("text");
                int userId = 0;
                boolean isConversation = false;
                // userId holds the conversation id or the recipient user id, depending on which
                // extra is present. conv_id is checked first, so it wins if both are set.
                if (intent.hasExtra("conv_id")) {
                    isConversation = true;
                    userId = intent.getIntExtra("conv_id",0);
                } else if (intent.hasExtra("user_id")) {
                    userId = intent.getIntExtra("user_id",0);
                }
                // A missing or zero id, or null or empty text, ends the intent with no request and
                // no broadcast.
                if (userId == 0 || TextUtils.isEmpty(message)) {
                    return;
                }
                // Both branches build the same body, with the id under user_id, and call the same
                // createMessage endpoint. Both report on ACTION_CREATE_MESSAGE.
                if (isConversation) {
                    createMessageInConversation(userId,message);
                } else {
                    createMessageForUser(userId, message);
                }
            } else if (ACTION_CLOSE_SESSION.equals(action)) {
                closeSession();
                // The flag comes from the settings read at the top of this intent, so Google
                // sign-out runs whether or not closeSession succeeded.
                if (settings.getBoolean("is_google_login",false)) {
                    signOutGoogle();
                }
            } else if ("com.tortedex.beqbe.services.action.SAVE_CUBE".equals(action)) {
                // A true "saved" extra short-circuits with an error and a localized already-saved
                // message under cube_exists. No request is made.
                if (intent.getBooleanExtra("saved",false)) {
                    final Intent broadcastIntent = new Intent("com.tortedex.beqbe.services.action.SAVE_CUBE");
                    broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
                    broadcastIntent.putExtra("cube_exists", getString(R.string.already_saved_cube));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                } else {
                    int cubeId = intent.getIntExtra("com.tortedex.beqbe.CUBE_ID", 0);
                    saveCube(cubeId);
                }
            } else if (ACTION_UNSAVE_CUBE.equals(action)) {
                int cubeId = intent.getIntExtra("com.tortedex.beqbe.CUBE_ID", 0);
                unsaveCube(cubeId);
            } else if (ACTION_SEND_SHARE.equals(action)) {
                int cubeId = intent.getIntExtra("com.tortedex.beqbe.CUBE_ID", 0);
                String platform = intent.getStringExtra("com.tortedex.beqbe.SOCIAL");
                sendShare(cubeId, platform);
            } else if (ACTION_FOLLOW_USER.equals(action)) {
                int cubeId = intent.getIntExtra("com.tortedex.beqbe.CUBE_ID", 0);
                followUser(cubeId);
            } else if (ACTION_UNFOLLOW_USER.equals(action)) {
                int cubeId = intent.getIntExtra("com.tortedex.beqbe.CUBE_ID", 0);
                unfollowUser(cubeId);
            } else if (ACTION_SEND_INVITES.equals(action)) {
                ArrayList<String> emails = (ArrayList<String>) intent.getSerializableExtra("emails");
                inviteFriends(emails);
            } else if (ACTION_RECOVER_PASSWORD.equals(action)) {
                String email = intent.getStringExtra("com.tortedex.beqbe.USER_EMAIL");
                recoverPassword(email);
            } else if (ACTION_GET_AGENDA.equals(action)) {
                String fromDate = intent.getStringExtra("com.tortedex.beqbe.FROM");
                fetchAgenda(fromDate);
            } else if (ACTION_UPDATE_FCM_TOKEN.equals(action)) {
                String token = intent.getStringExtra("com.tortedex.beqbe.FCM_TOKEN");
                // Skips an empty or null token, so sendFcmToken never posts a blank token from
                // this path.
                if(!TextUtils.isEmpty(token)) {
                    sendFcmToken(token);
                }
            } else if (ACTION_GO_TO_WEBINAR_URL.equals(action)) {
                // The id is read from the IngredientId extra and passed as is, even if null, to
                // fetchGoToWebinarUrl.
                String webinarId = intent.getStringExtra("IngredientId");
                fetchGoToWebinarUrl(webinarId);
            }
        }
    }

    /**
     * Loads a profile cube by id with the auth token. With isMine true, a 200 reply also updates
     * local state: PROFILE_ID is filled if unset, the FCM token is resent when needed, and the
     * ProfileController copy is replaced when its hashCode differs. The login paths pass
     * sendUpdate false to warm this data without a broadcast.
     */
    private void fetchProfile(int cubeId, boolean isMine, boolean sendUpdate) {
        // privateGroup may just have been replaced by loginUser, so this request goes to the
        // user's own group when one was returned.
        Call<JsonElement> getProfile = beqbeClient.getProfileJson(cubeId, authToken, MediaTypes.privateGroup);
        Profile profile = null;
        boolean error = false;
        try {
            retrofit2.Response<JsonElement> response = getProfile.execute();
            if (response.code() == 200) {
                profile = new Gson().fromJson(response.body(), Profile.class);
                if (profile != null && isMine) {
                    SharedPreferences settings = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
                    // Only a missing PROFILE_ID (stored as 0) is filled here. fetchBusiness, by
                    // contrast, overwrites it whenever the server reports a different id.
                    if (settings.getInt("com.tortedex.beqbe.PROFILE_ID", 0) == 0) {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("com.tortedex.beqbe.PROFILE_ID", profile.id);
                        editor.apply();
                    }
                    String fcmToken = settings.getString("com.tortedex.beqbe.FCM_TOKEN", "");
                    String currentFcmToken = MyFirebaseMessagingService.getToken(this);
                    if (currentFcmToken != null) {
                        // Resends when the server never acknowledged a token or the current token
                        // differs from the last one sendFcmToken stored. For example, stored "a"
                        // and acknowledged, with current "b", is sent; stored "b" and
                        // acknowledged, with current "b", is skipped.
                        boolean sendedToServer = settings.getBoolean("sended_to_server", false);
                        if (!sendedToServer || !currentFcmToken.equals(fcmToken)) {
                            sendFcmToken(currentFcmToken);
                        }
                    }
                    Profile currentProfile = ProfileController.getInstance(this).getProfile();
                    // A differing hashCode decides whether to rewrite the stored profile, which
                    // avoids a write when nothing changed.
                    if (currentProfile == null || currentProfile.hashCode() != profile.hashCode()) {
                        ProfileController.getInstance(this).saveProfile(profile);
                    }
                }
            } else {
                error = true;
            }
        } catch (IOException e) {
            error = true;
            e.printStackTrace();
        }

        if (sendUpdate) {
            final Intent broadcastIntent = new Intent(ACTION_GET_PROFILE);
            // A 200 reply whose body parses to null is still reported as an error, since the
            // profile extra would be missing.
            if (profile != null)
                broadcastIntent.putExtra("com.tortedex.beqbe.PROFILE",profile);
            else
                error = true;
            broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", error);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Refreshes CategoryStore from the server. The broadcast intent is built only when sendUpdate
     * is true, and every later use of it is guarded by the same flag. With false it is a silent
     * refresh used by login and fetchGrid.
     */
    private void fetchCategories(boolean sendUpdate) {
        Call<Categories> getCategories = beqbeClient.getCategories(MediaTypes.privateGroup);
        boolean error = false;
        Intent intent = null;
        if (sendUpdate) {
            intent = new Intent(ACTION_GET_CATEGORIES);
        }
        try {
            retrofit2.Response<Categories> response = getCategories.execute();
            // Both 200 and 201 count as success, and the parsed body is handed straight to
            // CategoryStore before the optional extra is set.
            if (response.code() == 200 || response.code() == 201) {
                Categories categories = response.body();
                CategoryStore.getInstance(this).saveCategories(categories);
                if(sendUpdate) intent.putExtra("categs", categories);
            } else {
                if (sendUpdate) {
                    error = true;
                }
            }
        } catch (IOException e) {
            if (sendUpdate) {
                error = true;
            }
            e.printStackTrace();
        }

        if (sendUpdate) {
            intent.putExtra("com.tortedex.beqbe.ERROR", error);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Builds a nested JSON body for registration: credentials, terms, locale, mobile and group
     * under "user"; name and location under "profile_info"; plus a top-level name and invite code.
     * The reply is read as loose JSON because success, confirmation-pending and error can all come
     * back in a 2xx body.
     */
    private void registerUser(final User user) {
        JsonObject mainObj = new JsonObject();
        JsonObject userObj = new JsonObject();
        JsonObject profObj = new JsonObject();
        userObj.addProperty("password",user.password);
        userObj.addProperty("password_confirmation", user.password_confirmation);
        userObj.addProperty("email",user.email);
        userObj.addProperty("terms_of_use",user.terms_of_use);
        userObj.addProperty("locale",user.locale);
        userObj.addProperty("mobile",user.mobile);
        userObj.addProperty("group_env",MediaTypes.privateGroup);
        profObj.addProperty("name",user.name);
        profObj.addProperty("last_name",user.lastName);
        profObj.addProperty("postal_code",user.postalCode);
        profObj.addProperty("region",user.region);
        // The same invite code literal is sent by loginUser, so both requests identify the same
        // client.
        mainObj.addProperty("invite_code", "gtouchbqb");
        mainObj.addProperty("name",user.name);
        mainObj.add("user", userObj);
        mainObj.add("profile_info", profObj);
        Call<JsonElement> regiterUserCall = beqbeClient.registerUser(mainObj);
        final Intent broadcastIntent = new Intent(ACTION_REGISTER);
        try {
            retrofit2.Response<JsonElement> response = regiterUserCall.execute();
            // A 2xx reply can still carry an "error" field. "confirm_email" adds the CONFIRMATION
            // extra while ERROR stays false; any other value switches ERROR to true.
            if (response.code() == 200 || response.code() == 201) {
                broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", false);
                final JsonElement resp = response.body();
                if (resp != null) {
                    final JsonObject obj = resp.getAsJsonObject();
                    if (obj.has("error")) {
                        if (obj.get("error").getAsString().equals("confirm_email"))
                            broadcastIntent.putExtra("com.tortedex.beqbe.CONFIRMATION", true);
                        else
                            broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
                    } else if (obj.has("id")) {
                        // A token in the reply is saved before the login call. loginUser runs
                        // whenever the reply has an id, with sendUpdate false, so its usual
                        // ACTION_LOGIN broadcast on success is suppressed and this method's
                        // ACTION_REGISTER broadcast reports the outcome.
                        if(obj.has("auth_token")) {
                            SharedPreferences settings = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
                            String auth_token = obj.get("auth_token").getAsString();
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("auth_token", auth_token);
                            editor.apply();
                    }
                        loginUser(user.password,user.email, false);
                    }
                }
                else {
                    // A 2xx reply with no body counts as a failed registration.
                    broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
                }
            }
            else {
                // For 401, 404 and 409 the error body is read to choose a localized message:
                // "email_restriction" maps to its own string, and any other error or email value
                // maps to the existing-user string. Other codes send ERROR true with no text.
                if (response.code() == 404 || response.code() == 409 || response.code() == 401) {
                    String resp = null;
                    if (response.errorBody() != null)
                            resp = response.errorBody().string();
                    // An empty error body skips parsing and leaves the broadcast without a text
                    // extra.
                    if (!Objects.equals(resp, "")) {
                        JSONObject object = new JSONObject(resp);
                        // extractErrorOrEmail throws when neither "error" nor "email" is present.
                        // That lands in the JSONException catch, which still ends in an error
                        // broadcast.
                        String serverError = extractErrorOrEmail(object);
                        if (serverError.equals("email_restriction")) {
                            broadcastIntent.putExtra("text", getString(R.string.email_restriction));
                        } else {
                            broadcastIntent.putExtra("text", getString(R.string.error_usuario_existente));
                        }
                    }
                }
                broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
        }
        // Exactly one ACTION_REGISTER broadcast leaves this method on every path that returns
        // normally.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Parameters come in (password, email) order, the reverse of the Retrofit call below. With
     * sendUpdate false the final broadcast is skipped, which registerUser relies on.
     */
    private void loginUser(final String pass, final String user, boolean sendUpdate) {
        Call<User> loginUserCall = beqbeClient.loginUser(user, pass, "gtouchbqb");
        final Intent broadcastIntent = new Intent(ACTION_LOGIN);
        try {
            retrofit2.Response<User> response = loginUserCall.execute();
            if (response.code() == 200 ) {
                 User returnedUser = response.body();
                 // A 200 reply with no body is reported at once with the credentials error text,
                 // even when sendUpdate is false.
                 if (returnedUser == null) {
                     broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
                     broadcastIntent.putExtra("text", getString(R.string.error_credenciales));
                     LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                     return;
                 }
                else if ("com.tortedex.beqbe.ERROR".equals(returnedUser.name)) {
                     broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
                     broadcastIntent.putExtra("text", getResources().getString(R.string.confirmation_required));
                 } else {
                     // Setting the field as well as preferences lets the warm-up fetches below run
                     // with the new token in this same intent.
                     authToken = returnedUser.auth_token;
                     SharedPreferences settings = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
                     SharedPreferences.Editor editor = settings.edit();
                     editor.putString("auth_token", returnedUser.auth_token);
                     editor.putInt("com.tortedex.beqbe.USER_ID", returnedUser.id);
                     // A non-empty private group replaces MediaTypes.privateGroup before the
                     // warm-up fetches below, so they run against that group.
                     if (returnedUser.privateGroup != null && !returnedUser.privateGroup.isEmpty()) {
                         MediaTypes.privateGroup = returnedUser.privateGroup;
                         editor.putString("com.tortedex.beqbe.USER_PRIVATE_GROUP", returnedUser.privateGroup);
                    }
                     editor.apply();
                     broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", false);
                     // Warm-up order: profile, categories, alerts, conversations, then contacts,
                     // with page 0 for the paged lists so each asks for up to 1000 items.
                     // fetchConversations still broadcasts despite its false flag, and
                     // fetchProfile may call sendFcmToken, which broadcasts too.
                     fetchProfile(returnedUser.id, true, false);
                     fetchCategories(false);
                     fetchAlerts(0, false);
                     fetchConversations(0, false);
                     fetchBeqbeContacts(0, false);
                }
            } else {
                broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
        }
        if (sendUpdate) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Posts the User object and reads the reply as loose JSON, because an error comes back as an
     * object with "error" and "description" inside a 200 reply. The success body is then parsed as
     * a User.
     */
    private void loginUserFb(final User user) {
        Call<JsonElement> loginUserFbCall = beqbeClient.loginUserFB(user);
        final Intent broadcastIntent = new Intent(ACTION_LOGIN);
        try {
            retrofit2.Response<JsonElement> response = loginUserFbCall.execute();
            if (response.code() == 200 ) {
                final JsonElement resp = response.body();
                // A 200 reply with no body ends here with no broadcast at all.
                if (resp == null)
                    return;
                final JsonObject obj = resp.getAsJsonObject();
                if(obj.has("error")) {
                    broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
                    // The server's own description string becomes the user-facing error text.
                    broadcastIntent.putExtra("text",obj.get("description").getAsString());
                } else {
                    // Parsed from the same body already checked to be a JSON object. Unlike
                    // loginUser, no private group is read here, so MediaTypes.privateGroup keeps
                    // its current value.
                    final User returnedUser = new Gson().fromJson(response.body(), User.class);
                    authToken = returnedUser.auth_token;
                    SharedPreferences settings = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("auth_token", returnedUser.auth_token);
                    editor.putInt("com.tortedex.beqbe.USER_ID", returnedUser.id);
                    editor.apply();
                    broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", false);
                    // Same warm-up set as loginUser but categories come first. The ACTION_LOGIN
                    // broadcast is sent afterwards in every case that reaches the end.
                    fetchCategories(false);
                    fetchProfile(returnedUser.id, true, false);
                    fetchAlerts(0, false);
                    fetchConversations(0, false);
                    fetchBeqbeContacts(0, false);
                }
            } else {
                broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Chooses one of four grid endpoints, by whether catId is set and whether a token exists, and
     * keeps a JSON copy of each parsed grid under getFilesDir(). For example, catId 0 uses
     * grid_cache.json and catId 7 uses cat_7.json, which are read back if a later reply parses to
     * null.
     */
    private void fetchGrid(int catId, int page) {
        final Intent broadcastIntent = new Intent("com.tortedex.beqbe.services.action.GET_GRID");


        boolean fromCache = false;
        Call<JsonElement> getGridCall;
        // Sent with every grid call so the server can pick content in that language.
        String language = preferredLanguage();
        // Categories are refreshed silently before each grid load, so CategoryStore is current
        // when the grid is shown.
        fetchCategories(false);
        // The unfiltered grid endpoints take no page, so the page argument only matters for a
        // category.
        if(catId == 0) {
            if (TextUtils.isEmpty(authToken)){
                getGridCall = beqbeClient.getGridCubesWithoutAuth(MediaTypes.privateGroup, language);
            } else {
                getGridCall = beqbeClient.getGridCubes(authToken, MediaTypes.privateGroup, language);
            }
        } else {
            if (TextUtils.isEmpty(authToken)){
                getGridCall = beqbeClient.getGridCubesByCategoryWithoutAuth(catId, MediaTypes.privateGroup, language, page);
            } else {
                getGridCall = beqbeClient.getGridCubesByCategory(catId, authToken, MediaTypes.privateGroup, language, page);
            }
        }
        try {
            retrofit2.Response<JsonElement> response = getGridCall.execute();
            // is_cat tells receivers this answer belongs to a category view, not the main grid.
            if (catId != 0) {
                broadcastIntent.putExtra("is_cat", true);
            }
            // When the answer came from the HTTP cache, the result is flagged FROM_CACHE and
            // accepted even without a 200 code.
            if (response.raw().cacheResponse() != null) {
                broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", false);
                broadcastIntent.putExtra("com.tortedex.beqbe.FROM_CACHE", true);
                fromCache = true;
            }
            if (fromCache || response.code() == 200) {
                final JsonElement resp = response.body();
                // Any body that is not a JSON object is an error and returns after its own
                // broadcast, so the cache file is left untouched.
                if (resp == null || !resp.isJsonObject()) {
                    broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                    return;
                }
                Grid grid = new Gson().fromJson(resp, Grid.class);
                // If Gson yields null, the saved file for the same catId is loaded instead. If no
                // file exists, the grid extra is null while ERROR is still false.
                if (grid == null) {
                    File cache;
                    if(catId == 0)
                        cache = new File(getFilesDir(), "grid_cache.json");
                    else
                        cache = new File(getFilesDir(),"cat_" + catId + ".json");
                    if (cache.exists()) {
                        grid = GridCache.getInstance().load(cache);
                    }
                }
                else {
                    File cache;
                    if (catId == 0)
                        cache = new File(getFilesDir(), "grid_cache.json");
                    else
                        cache = new File(getFilesDir(), "cat_" + catId + ".json");
                    // Creates the file if it is missing before GridCache.save runs. Each
                    // successful parse overwrites the previous copy for that catId.
                    if (!cache.exists())
                        cache.createNewFile();
                    GridCache.getInstance().save(grid, cache);
                }
                broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", false);
                broadcastIntent.putExtra("grid", grid);
            } else {
                broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Uses the overload without a token when no token is stored, so search works before login. The
     * page and query are passed through unchanged.
     */
    private void search(String toSearch, int page) {
            Call<JsonElement> searchCall;
            if (!TextUtils.isEmpty(authToken)) {
                searchCall = beqbeClient.doSearch(page,toSearch, authToken, MediaTypes.privateGroup);
            } else {
                searchCall = beqbeClient.doSearch(page,toSearch, MediaTypes.privateGroup);
            }
            final Intent broadcastIntent = new Intent("com.tortedex.beqbe.services.action.SEARCH");
            try {
                boolean fromcache = false;
                retrofit2.Response<JsonElement> response = searchCall.execute();
                if (response.raw().cacheResponse() != null) {
                    fromcache = true;
                    broadcastIntent.putExtra("com.tortedex.beqbe.FROM_CACHE", true);
                }
                // A non-200 reply that came from cache leaves ERROR unset, so receivers see
                // getBooleanExtra's default. The FROM_CACHE extra is still present.
                if (response.code() == 200) {
                    JsonElement jsonElement = response.body();
                    Cubes cubesJson = new Gson().fromJson(jsonElement,Cubes.class);
                    broadcastIntent.putExtra("com.tortedex.beqbe.CUBES", cubesJson);
                    broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", false);
                } else {
                    if (!fromcache)
                        broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
                }
            } catch (IOException e) {
                e.printStackTrace();
                broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Loads all creations of a cube. When the cube id equals the stored USER_ID, the result also
     * replaces CreationStore if it differs. A cached non-200 reply is broadcast without ERROR.
     */
    private void fetchCreations(int cubeId) {
        Call<JsonElement> getCreationsCall;
        getCreationsCall = beqbeClient.getCreationsJson(cubeId, authToken, MediaTypes.privateGroup);

        final Intent broadcastIntent = new Intent(ACTION_GET_CREATIONS);

        try {
            boolean fromCache = false;
            retrofit2.Response<JsonElement> response = getCreationsCall.execute();
            if (response.raw().cacheResponse() != null) {
                fromCache = true;
                broadcastIntent.putExtra("com.tortedex.beqbe.FROM_CACHE", true);
            }
            if (response.code() == 200) {
                JsonElement jsonElement = response.body();
                Creations creations = new Gson().fromJson(jsonElement, Creations.class);
                SharedPreferences settings = this.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
                int userId = settings.getInt("com.tortedex.beqbe.USER_ID", 0);
                // Compares the cube id with USER_ID, not PROFILE_ID, to decide whether these are
                // the user's own creations.
                if (userId == cubeId) {
                    Creations store = CreationStore.getInstance(this).getCreations();
                    if (store == null || !creations.equals(store)) {
                        CreationStore.getInstance(this).saveCreations(creations);
                    }
                }
                broadcastIntent.putExtra("com.tortedex.beqbe.CREATIONS", creations);
                broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", false);
            } else {
                if (!fromCache)
                    broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Loads the creations in one box. Only a fresh network reply for the user's own box (isMine)
     * is written to a file named after the box: box 42 goes to 42.json in getFilesDir(). Unlike
     * fetchCreations, a non-200 reply is always an error here.
     */
    private void fetchCreationsFromBox(int boxId, boolean isMine) {
        Call<JsonElement> getCreationsCall;
        getCreationsCall = beqbeClient.getCreationsFromBox(boxId, authToken, MediaTypes.privateGroup);

        final Intent broadcastIntent = new Intent(ACTION_GET_CREATIONS);

        try {
            boolean fromCache = false;
            retrofit2.Response<JsonElement> response = getCreationsCall.execute();
            if (response.raw().cacheResponse() != null) {
                fromCache = true;
                broadcastIntent.putExtra("com.tortedex.beqbe.FROM_CACHE", true);
            }
            if (response.code() == 200) {
                JsonElement jsonElement = response.body();
                Creations creations = new Gson().fromJson(jsonElement, Creations.class);
                broadcastIntent.putExtra("com.tortedex.beqbe.CREATIONS", creations);
                // BOX_ID is echoed so a receiver can match the answer to the box it asked for.
                broadcastIntent.putExtra("com.tortedex.beqbe.BOX_ID", boxId);
                broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", false);
                if (!fromCache && isMine){
                    File cache = new File(this.getFilesDir(), String.valueOf(boxId) + ".json");
                    CreationsFileStore.getInstance().save(creations, cache);
                }
            } else {
                broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Loads a cube by id and merges its ingredients with the copy in CubeStore, so local-only
     * fields such as file paths survive a refresh. Any non-200 reply is an error.
     */
    private void fetchCube(int cubeId) {
        Call<JsonElement> getCubeCall;
        getCubeCall = beqbeClient.getQubeByIdJson(cubeId, authToken, MediaTypes.privateGroup);

        final Intent broadcastIntent = new Intent(ACTION_GET_CUBE);

        try {
            retrofit2.Response<JsonElement> response = getCubeCall.execute();
            if (response.code() == 200) {
                JsonElement json = response.body();
                // A 200 reply with no body returns without any broadcast.
                if (json == null)
                    return;
                Cube cube = CubeStore.getInstance(this).findCube(cubeId);
                Cube new_cube = null;
                List<Ingredient> ings = null;
                // The reply may wrap the cube in a "qube" object or be the cube itself. Both
                // shapes are accepted.
                if (json.getAsJsonObject().has("qube"))
                    new_cube = new Gson().fromJson(json.getAsJsonObject().get("qube").getAsJsonObject(), Cube.class);
                else
                    new_cube = new Gson().fromJson(json, Cube.class);
                // With a stored copy the two ingredient lists are merged. Without one, only the
                // edit flags of the server list are reset. A null new_cube skips both.
                if (cube != null && new_cube != null) {
                    ings = mergeIngredients(cube.ingredients, new_cube.ingredients);
                } else if (new_cube != null) {
                    ings = resetIngredientFlags(new_cube.ingredients);
                }
                if (new_cube != null && ings != null) {
                    // The cube's own list is emptied and refilled, so the broadcast Cube carries
                    // the merged or reset ingredients.
                    new_cube.ingredients.clear();
                    new_cube.ingredients.addAll(ings);
                }
                broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", false);
                broadcastIntent.putExtra("com.tortedex.beqbe.CUBE", new_cube);
            } else {
                broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * A 200 reply is accepted only when its body is a JSON object. Anything else, including null,
     * is reported as an error.
     */
    private void fetchCubeBySlug(String cubeSlug) {
        Call<JsonElement> getCubeCall;
        getCubeCall = beqbeClient.getQubeBySlugJson(cubeSlug, authToken, MediaTypes.privateGroup);

        final Intent broadcastIntent = new Intent(ACTION_GET_CUBE_BYSLUG);

        try {
            retrofit2.Response<JsonElement> response = getCubeCall.execute();
            if (response.code() == 200) {
                JsonElement json = response.body();
                if (json != null && json.isJsonObject()) {
                    Cube cube = new Gson().fromJson(response.body(), Cube.class);
                    broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", false);
                    broadcastIntent.putExtra("com.tortedex.beqbe.CUBE", cube);
                } else {
                    broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
                }
            } else {
                broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Same slug lookup without the auth token. Every 200 reply is parsed as a Cube and broadcast
     * with ERROR false.
     */
    private void fetchCubeBySlugNoToken(String cubeSlug) {
        Call<JsonElement> getCubeCall;
        getCubeCall = beqbeClient.getQubeBySlugJson(cubeSlug, MediaTypes.privateGroup);

        final Intent broadcastIntent = new Intent(ACTION_GET_CUBE_BYSLUG_NOTOKEN);

        try {
            retrofit2.Response<JsonElement> response = getCubeCall.execute();
            if (response.code() == 200) {
                Cube cube = new Gson().fromJson(response.body(), Cube.class);
                broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", false);
                broadcastIntent.putExtra("com.tortedex.beqbe.CUBE", cube);
            } else {
                broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Only the creator user id from the parsed profile is broadcast, under USER_ID. Receivers can
     * then load that user's cube by id.
     */
    private void fetchProfileBySlug(String profileSlug) {
        Call<JsonElement> getProfileCall;
        getProfileCall = beqbeClient.getProfileBySlugJson(profileSlug, authToken, MediaTypes.privateGroup);
        final Intent broadcastIntent = new Intent(ACTION_GET_PROFILE_BYSLUG);
        try {
            retrofit2.Response<JsonElement> response = getProfileCall.execute();
            if (response.code() == 200) {
                Profile profile = new Gson().fromJson(response.body(), Profile.class);
                broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", false);
                broadcastIntent.putExtra("com.tortedex.beqbe.USER_ID", profile.creator_user_id);
            } else {
                broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

    }

    /**
     * Sets the profile picture in three steps: upload the file to the file host, register it as an
     * asset, then point the profile cube's thumbnail at it. A failure at any step is broadcast as an
     * error and returns at that point.
     */
    private void uploadProfileImage(final Asset asset) {
        // A separate Retrofit client from ApiFactory2 is built for each upload. The image goes as
        // a raw body typed with its MIME type, and the file name is passed alongside.
        FileStackClient apiClient = ApiFactory2.create(FileStackClient.class);
        File imageFile = new File(asset.filePath);
        // A file URI never has the content scheme, so the type always comes from the file name
        // extension through MimeTypeMap.
        String mime = getMimeType(Uri.fromFile(imageFile));
        RequestBody fBody = RequestBody.create(MediaType.parse(mime), imageFile);
        Call<JsonElement> uploadCall = apiClient.uploadFileBqb(imageFile.getName(),fBody, mime);
        retrofit2.Response<JsonElement> response;
        try {
            response = uploadCall.execute();
        } catch (IOException e) {
            e.printStackTrace();
            broadcastResult(ACTION_UPDATE_PROFILE_IMAGE, true);
            return;
        }
        JsonElement content = response.body();
        if (content == null || response.code() != 200) {
            broadcastResult(ACTION_UPDATE_PROFILE_IMAGE, true);
            return;
        }
        JsonObject object = content.getAsJsonObject();
        if (!object.has("url")) {
            broadcastResult(ACTION_UPDATE_PROFILE_IMAGE, true);
            return;
        }
        String imgUrl = object.get("url").getAsString();
        // The file-host id is taken as the last path segment of the returned URL. A URL ending in
        // /files/abc gives "abc".
        String[] arr = imgUrl.split("/");
        String fpId = arr[arr.length - 1];

        // Registers the uploaded file as an asset on the backend, keyed by that id and the MIME
        // type used for the upload.
        JsonObject mainObj = new JsonObject();
        JsonObject conObj = new JsonObject();
        conObj.addProperty("fp_id",fpId);
        conObj.addProperty("content_type",mime);
        mainObj.add("asset",conObj);
        Call<JsonElement> beqbeAssetCall = beqbeClient.createAsset(mainObj, authToken);
        try {
            response = beqbeAssetCall.execute();
        } catch (IOException e) {
            e.printStackTrace();
            broadcastResult(ACTION_UPDATE_PROFILE_IMAGE, true);
            return;
        }
        if (response.code() != 201) {
            broadcastResult(ACTION_UPDATE_PROFILE_IMAGE, true);
            return;
        }
        content = response.body();
        if (content == null || response.code() != 201) {
            broadcastResult(ACTION_UPDATE_PROFILE_IMAGE, true);
            return;
        }
        object = content.getAsJsonObject();
        if (!object.has("id")) {
            broadcastResult(ACTION_UPDATE_PROFILE_IMAGE, true);
            return;
        }
        // The local Asset is built from the reply's id and fp_id, with the content type copied
        // back from the request body sent above.
        Asset saveAsset = new Asset();
        saveAsset.id = object.get("id").getAsInt();
        saveAsset.fp_id = object.get("fp_id").getAsString();
        saveAsset.content_type = mainObj.get("asset").getAsJsonObject().get("content_type").getAsString();
        // updateCubeThumbnail sends the final ACTION_UPDATE_PROFILE_IMAGE broadcast for the
        // success path.
        updateCubeThumbnail(saveAsset);
    }

    /**
     * Content URIs ask the ContentResolver. Any other scheme maps the lower-cased URL extension
     * through MimeTypeMap, which returns null for an unknown extension.
     */
    public String getMimeType(Uri uri) {
        String mimeType = null;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = this.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase());
        }
        return mimeType;
    }

    /**
     * Silent sync with no broadcast. It reads profile_id from the business reply and overwrites
     * the stored PROFILE_ID whenever the two differ, where fetchProfile only fills it when unset.
     */
    private void fetchBusiness() {
        Call<JsonElement> businessRequest = beqbeClient.getBussines(authToken, MediaTypes.privateGroup);
        try {
            retrofit2.Response<JsonElement> response = businessRequest.execute();
            if (response.code() == 200 || response.code() == 201) {
                JsonElement content = response.body();
                if (content == null)
                    return;
                JsonObject object = content.getAsJsonObject();
                if (!object.has("profile_id"))
                    return;
                int profId = object.get("profile_id").getAsInt();
                SharedPreferences settings = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
                if (profId != settings.getInt("com.tortedex.beqbe.PROFILE_ID", 0)) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("com.tortedex.beqbe.PROFILE_ID", profId);
                    editor.apply();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the boxes of a cube. Only a fresh network reply for the cube equal to USER_ID updates
     * BoxStore and possibly the default box. A cached reply is broadcast with FROM_CACHE but not
     * saved.
     */
    private void fetchBoxes(int cubeId) {
        Call<JsonElement> boxesRequest = beqbeClient.getBoxesJson(cubeId, authToken, MediaTypes.privateGroup);
        final Intent broadcastIntent = new Intent(ACTION_GET_BOXES);
        try {
            retrofit2.Response<JsonElement> response = boxesRequest.execute();
            if (response.code() == 200 || response.code() == 201) {
                boolean fromCache = false;
                if (response.raw().cacheResponse() != null) {
                    fromCache = true;
                    broadcastIntent.putExtra("com.tortedex.beqbe.FROM_CACHE", true);
                }
                SharedPreferences settings = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
                JsonElement content = response.body();
                BoxesNew boxes = new Gson().fromJson(content,BoxesNew.class);
                if (!fromCache && cubeId == settings.getInt("com.tortedex.beqbe.USER_ID", 0)) {
                    // The first box becomes the default only when none is stored. With
                    // defaultBoxId 0 and boxes [12, 15], 12 is saved; a stored 9 is kept as is.
                    if (settings.getInt("defaultBoxId", 0) == 0 && !boxes.isEmpty()) {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("defaultBoxId", boxes.get(0).id);
                        editor.apply();
                    }
                    BoxStore.getInstance(this).saveBoxes(boxes);
                }
                broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", false);
                broadcastIntent.putExtra("boxes", boxes);
            } else {
                broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Loads one page of followers. When the cube is the user's own (PROFILE_ID), the page is
     * merged into FollowerStore. An empty page is reported as success with no FOLLOWERS extra.
     */
    private void fetchFollowers(int cubeId, int page) {
        Call<JsonElement> followersRequest = beqbeClient.getFollowers(cubeId, authToken, page, MediaTypes.privateGroup);
        final Intent broadcastIntent = new Intent(ACTION_GET_FOLLOWERS);
        try {
            retrofit2.Response<JsonElement> response = followersRequest.execute();
            boolean fromCache = false;
            if (response.raw().cacheResponse() != null) {
                fromCache = true;
                broadcastIntent.putExtra("com.tortedex.beqbe.FROM_CACHE", true);
            }
            if (response.code() == 200 ) {
                JsonElement content = response.body();
                Followers followers = new Gson().fromJson(content,Followers.class);
                // An empty or null page means no more followers. It returns after its own success
                // broadcast, so the store is left untouched.
                if (followers == null || followers.isEmpty()) {
                    broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", false);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                    return;
                }
                SharedPreferences settings = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
                if (cubeId == settings.getInt("com.tortedex.beqbe.PROFILE_ID", 0)) {
                    Followers store_list = FollowerStore.getInstance(this).getFollowers();
                    if (store_list != null && !store_list.isEmpty()) {
                        // First pass: rebuilds the stored list from a copy, keeping only the first
                        // of any duplicates by contains(), and saves it.
                        Followers cp_list = new Followers(store_list);
                        store_list.clear();
                        for (Follower f: cp_list) {
                            if (!store_list.contains(f))
                                store_list.add(f);
                        }
                        cp_list.clear();
                        FollowerStore.getInstance(this).saveFollowers(store_list);
                        boolean save = false;
                        int index = 0;
                        // Second pass: adds followers not already stored. Page 0 inserts them at
                        // the front in server order; other pages append them. For stored [C, D],
                        // page 0 with [A, B, C] gives [A, B, C, D], and page 2 with [E] gives [C,
                        // D, E].
                        for (Follower f: followers) {
                            if (!store_list.contains(f)) {
                                if (page == 0)
                                    store_list.add(index, f);
                                else
                                    store_list.add(f);
                                index += 1;
                                save = true;
                            }
                        }
                        if (save)
                            FollowerStore.getInstance(this).saveFollowers(store_list);
                    } else {
                        FollowerStore.getInstance(this).saveFollowers(followers);
                    }
                }
                // The broadcast carries only this page, not the merged store, so receivers add
                // pages themselves.
                broadcastIntent.putExtra("com.tortedex.beqbe.FOLLOWERS", followers);
                broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", false);
            } else {
                if (!fromCache)
                    broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Same flow as fetchFollowers, applied to followed cubes and FollowedStore: an empty page is
     * success, the own-profile list is deduplicated and merged, and page 0 adds new entries to the
     * front.
     */
    private void fetchFollowed(int cubeId, int page) {
        Call<JsonElement> followedRequest = beqbeClient.getFollowed(cubeId, authToken, page, MediaTypes.privateGroup);
        final Intent broadcastIntent = new Intent(ACTION_GET_FOLLOWED);
        try {
            retrofit2.Response<JsonElement> response = followedRequest.execute();
            boolean fromCache = false;
            if (response.raw().cacheResponse() != null) {
                fromCache = true;
                broadcastIntent.putExtra("com.tortedex.beqbe.FROM_CACHE", true);
            }
            if (response.code() == 200 ) {
                JsonElement content = response.body();
                Followeds followeds = new Gson().fromJson(content,Followeds.class);
                if (followeds == null || followeds.isEmpty()) {
                    broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", false);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                    return;
                }
                SharedPreferences settings = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
                if (cubeId == settings.getInt("com.tortedex.beqbe.PROFILE_ID", 0)) {
                    Followeds store_list = FollowedStore.getInstance(this).getFolloweds();
                    if (store_list != null && !store_list.isEmpty()) {
                        Followeds cp_list = new Followeds(store_list);
                        store_list.clear();
                        for (Followed f: cp_list) {
                            if (!store_list.contains(f))
                                store_list.add(f);
                        }
                        cp_list.clear();
                        FollowedStore.getInstance(this).saveFolloweds(store_list);
                        boolean save = false;
                        int index = 0;
                        for (Followed f: followeds) {
                            // Page 0 inserts unseen entries at the front in server order; later
                            // pages append them at the end.
                            if (!store_list.contains(f)) {
                                if (page == 0)
                                    store_list.add(index, f);
                                else
                                    store_list.add(f);
                                index += 1;
                                save = true;
                            }
                        }
                        if (save)
                            FollowedStore.getInstance(this).saveFolloweds(store_list);
                    } else {
                        FollowedStore.getInstance(this).saveFolloweds(followeds);
                    }
                }
                broadcastIntent.putExtra("com.tortedex.beqbe.FOLLOWEDS", followeds);
                broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", false);
            } else {
                if (!fromCache)
                    broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Adds the cube to the library; only 201 counts as success, any other answer is an error.
     */
    private void saveCube(int cubeId) {
        Call<JsonElement> saveCubeRequest;
        JsonObject mainObj = new JsonObject();
        JsonObject subObj = new JsonObject();
        // The cube id is wrapped as library_record.qube_id, the body shape addToLibrary expects.
        subObj.addProperty("qube_id",cubeId);
        mainObj.add("library_record", subObj);
        saveCubeRequest = beqbeClient.addToLibrary(authToken, mainObj);
        try {
            retrofit2.Response<JsonElement> response = saveCubeRequest.execute();
            if (response.code() == 201) {
                broadcastResult("com.tortedex.beqbe.services.action.SAVE_CUBE", false);
            } else {
                broadcastResult("com.tortedex.beqbe.services.action.SAVE_CUBE", true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastResult("com.tortedex.beqbe.services.action.SAVE_CUBE", true);
        }
    }

    /**
     * Removes the cube from the library; 200 and 201 count as success, any other answer is an error.
     */
    private void unsaveCube(int cubeId) {
        Call<Void> unsaveCubeRequest;
        unsaveCubeRequest = beqbeClient.deleteFromLibrary(cubeId,authToken);
        try {
            retrofit2.Response<Void> response = unsaveCubeRequest.execute();
            if (response.code() == 201 || response.code() == 200) {
                broadcastResult(ACTION_UNSAVE_CUBE, false);
            } else {
                broadcastResult(ACTION_UNSAVE_CUBE, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastResult(ACTION_UNSAVE_CUBE, true);
        }
    }

    /**
     * Posts qube_id and platform. The reply and any IOException are ignored, and no broadcast is
     * sent.
     */
    private void sendShare(final int cubeId, final String platform) {
        JsonObject mainObj = new JsonObject();
        mainObj.addProperty("qube_id", cubeId);
        mainObj.addProperty("platform", platform);
        Call<JsonElement> sendShareRequest = beqbeClient.sendShare(authToken, mainObj);
        try {
            sendShareRequest.execute();
        } catch (IOException e) {
            e.printStackTrace();

        }
    }

    /**
     * error starts true, so an IOException or any code other than 201 is reported as a failure.
     */
    private void followUser(final int cubeId) {
        Call<Void> followRequest;
        followRequest = beqbeClient.followUser(cubeId,authToken);
        boolean error = true;
        try {
            retrofit2.Response<Void> response = followRequest.execute();
            if (response.code() == 201) {
                error = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(ACTION_FOLLOW_USER);
        result.putExtra("com.tortedex.beqbe.ERROR", error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Only a 204 reply counts as success. Any other code or an IOException is reported as an
     * error.
     */
    private void unfollowUser(int cubeId) {
        boolean error = true;
        Call<Void> unFollowRequest = beqbeClient.unFollowUser(cubeId,authToken);
        try {
            retrofit2.Response<Void> response = unFollowRequest.execute();
            if (response.code() == 204) {
                error = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(ACTION_UNFOLLOW_USER);
        result.putExtra("com.tortedex.beqbe.ERROR", error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);

    }

    /**
     * Sends the email nested under "user". Only 200 counts as success; 401 adds a localized
     * user-not-found text, and other failures carry no text.
     */
    private void recoverPassword(final String email) {
        Call<Void> recoverPassRequest;
        JsonObject mainObj = new JsonObject();
        JsonObject emailObj = new JsonObject();
        emailObj.addProperty("email",email);
        mainObj.add("user",emailObj);
        recoverPassRequest = beqbeClient.recoverPassword(mainObj);
        boolean error = true;
        String errorText = "";
        try {
            retrofit2.Response<Void> response = recoverPassRequest.execute();
            if (response.code() == 200) {
                error = false;
            } else if (response.code() == 401) {
               errorText = getString(R.string.user_no_exists);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(ACTION_RECOVER_PASSWORD);
        if (!TextUtils.isEmpty(errorText))
            result.putExtra("text", errorText);
        result.putExtra("com.tortedex.beqbe.ERROR", error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Sends birth year, categories, location, gender and person type nested under "user". The
     * outcome is passed on to updateProfileCube, which runs even when this step failed and sends
     * the only broadcast.
     */
    private void updateProfileUser(Profile profile) {
        Call<User> userUpadeCall;
        JsonObject mainObj = new JsonObject();
        JsonObject userObj = new JsonObject();
        userObj.addProperty("birthyear",profile.personalData.birthyear);
        JsonArray arr = new JsonArray();
        for(int i = 0 ; i < profile.category_ids.size()  ; i++) {
            JsonPrimitive primitive = new JsonPrimitive(profile.category_ids.get(i));
            arr.add(primitive);
        }
        userObj.add("category_ids",arr);
        userObj.addProperty("city", profile.personalData.city);
        userObj.addProperty("country", profile.personalData.country);
        userObj.addProperty("gender", profile.personalData.gender);
        userObj.addProperty("person_type",profile.person_type);
        userObj.addProperty("registration_origin","mobile");
        mainObj.add("user",userObj);
        userUpadeCall = beqbeClient.updateProfileUser(authToken, mainObj);
        boolean error = true;
        try {
            retrofit2.Response<User> response = userUpadeCall.execute();
            // Any code from 200 through 300 inclusive counts as success here and in
            // updateProfileCube.
            if (response.code() >= 200 && response.code() <= 300) {
                error = false;
            }
        } catch (IOException e) {
            error = true;
            e.printStackTrace();
        }
        updateProfileCube(profile, error);
    }

    /**
     * Updates the profile cube's name and description. error can only move from false to true
     * here, so a failure in either step shows as ERROR true.
     */
    private void updateProfileCube(Profile profile, boolean error) {
        Call<Void> profileCubeCall;
        JsonObject main = new JsonObject();
        JsonObject cubeObj = new JsonObject();
        cubeObj.addProperty("name",profile.name);
        cubeObj.addProperty("description",profile.description);
        main.add("qube",cubeObj);
        profileCubeCall = beqbeClient.updateProfileCube(profile.id, authToken, main);
        try{
            retrofit2.Response<Void> response = profileCubeCall.execute();
            int code = response.code();
            if (code < 200 || code > 300 ) {
                if (!error) {
                    error = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (!error) {
                error = true;
            }
        }
        Intent broadcastIntent = new Intent(ACTION_UPDATE_PROFILE);
        broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Points the cube stored under PROFILE_ID at the new asset. On success the cached profile's
     * thumbnail becomes the asset's cropped thumbnail URL, so the UI can show it without
     * reloading.
     */
    private void updateCubeThumbnail(Asset asset) {
        Call <Void> cubeUpdateCall;
        JsonObject mainObj = new JsonObject();
        JsonObject qubeObj = new JsonObject();
        qubeObj.addProperty("thumbnail_id", asset.id);
        mainObj.add("qube",qubeObj);
        SharedPreferences settings = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
        int cubeId = settings.getInt("com.tortedex.beqbe.PROFILE_ID", 0);
        cubeUpdateCall = beqbeClient.updateCube(cubeId, mainObj, authToken);
        boolean error = true;
        try{
            retrofit2.Response<Void> response = cubeUpdateCall.execute();
            if (response.code() >= 200 && response.code() <= 300) {
                error = false;
                Profile profile = ProfileController.getInstance(this).getProfile();
                profile.thumbnail = asset.getThumbUrlCrop();
                ProfileController.getInstance(this).saveProfile(profile);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent broadcastIntent = new Intent(ACTION_UPDATE_PROFILE_IMAGE);
        broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * True when list_ings holds an element with the same id. For an ingredient with id 0, an equal
     * hashCode field also counts, and so does any element whose id is also 0.
     */
    private boolean containsIngredient(Ingredient ingredient, List<Ingredient> list_ings) {
        for (Ingredient element: list_ings) {
            if (ingredient.id == 0 && ingredient.hashCode == element.hashCode)
                return true;
            if (ingredient.id == element.id)
                return true;
        }
        return false;
    }

    /**
     * Builds the merged list in two passes. Old ingredients that match a server one come first, in
     * the old order, copied with the server data. Server-only ingredients follow. Old ones with no
     * match are dropped. A match is an equal id or equal non-zero hashCodes. For example, old [1,
     * 2] and new [2, 3] give [copy of 2, copy of 3].
     */
    private List<Ingredient> mergeIngredients(List<Ingredient> old_ings, List<Ingredient> new_ings) {
        List<Ingredient> merged = new ArrayList<>();
        for (Ingredient ing: old_ings) {
            // Skips an old ingredient already merged, so duplicates in the old list appear once.
            if (containsIngredient(ing, merged) )
                continue;
            for (Ingredient new_ing: new_ings) {
                if (ing.id == new_ing.id
                        || (ing.hashCode != 0 && new_ing.hashCode != 0 && ing.hashCode == new_ing.hashCode)) {
                    merged.add(copyIngredient(ing, new_ing));
                    break;
                }
            }
        }
        for (Ingredient ing: new_ings) {
            boolean exits = false;
            for (Ingredient old_ing: old_ings) {
                if (old_ing.id == ing.id
                        || (ing.hashCode != 0 && old_ing.hashCode != 0 && ing.hashCode == old_ing.hashCode)) {
                    exits = true;
                    break;
                }
            }
            if (!exits) {
                Ingredient in = copyIngredient(null, ing);
                merged.add(in);
            }
        }
        return merged;
    }

    /**
     * Server-owned fields come from fromServerIngredient. Local-only fields (video path, file
     * path, adapter position, old position) come from old, or are empty or zero when old is null.
     * All edit flags are reset to the uploaded, unchanged state.
     */
    private Ingredient copyIngredient(Ingredient old, Ingredient fromServerIngredient) {
        Ingredient newIngredient = new Ingredient();
        newIngredient.title = fromServerIngredient.title;
        newIngredient.position = fromServerIngredient.position;
        newIngredient.gap = fromServerIngredient.gap;
        newIngredient.kind = fromServerIngredient.kind;
        newIngredient.videoPath = old != null ? old.videoPath : "";
        newIngredient.filePath = old != null ? old.filePath : "";
        newIngredient.isNew = false;
        newIngredient.uploaded = true;
        newIngredient.update_position = false;
        newIngredient.update = false;
        newIngredient.asset = fromServerIngredient.asset;
        newIngredient.updateMedia = false;
        newIngredient.updateTitle = false;
        newIngredient.id = fromServerIngredient.id;
        newIngredient.configs = fromServerIngredient.configs;
        newIngredient.configsMap = fromServerIngredient.configsMap;
        newIngredient.adapterPos = old != null ? old.adapterPos : 0 ;
        newIngredient.element_id = fromServerIngredient.element_id;
        newIngredient.element_type = fromServerIngredient.element_type;
        newIngredient.imgCaption = fromServerIngredient.imgCaption;
        newIngredient.imgLink = fromServerIngredient.imgLink;
        newIngredient.text = fromServerIngredient.text;
        newIngredient.hashCode = fromServerIngredient.hashCode;
        newIngredient.positionOld = old != null ? old.positionOld : 0;
        newIngredient.content_modified_at = fromServerIngredient.content_modified_at;
        return newIngredient;
    }

    /**
     * Marks every ingredient as uploaded and unchanged by mutating the given objects in place. It
     * returns them in a new list in the same order.
     */
    private List<Ingredient> resetIngredientFlags(List<Ingredient> list) {
        List<Ingredient> newList = new ArrayList<>();
        for (int i = 0 ; i < list.size() ; i++ ) {
            Ingredient newIng = list.get(i);
            newIng.isNew = false;
            newIng.uploaded = true ;
            newIng.update_position = false;
            newIng.update = false;
            newIng.updateMedia = false;
            newIng.updateTitle = false;
            newList.add(newIng);
        }
        return newList;
    }

    /**
     * Sends a broadcast that carries only the ERROR flag.
     */
    private void broadcastResult(String action, boolean error) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Page 0 asks for up to 1000 conversations, any other page for 20. Stored conversations lend
     * their messages to incoming ones with the same conversator user id, so loaded messages are
     * not lost. This method broadcasts whatever sendUpdate is.
     */
    private void fetchConversations(int page, boolean sendUpdate) {
        int pageSize;
        if (page == 0 )
            pageSize = 1000;
        else
            pageSize = 20;
        Call<JsonElement> convRequest = beqbeClient.getConversations(authToken, page, pageSize, MediaTypes.privateGroup);
        Conversations convs = new Conversations();
        boolean error = true;
        try {
            retrofit2.Response<JsonElement> response = convRequest.execute();
            if (response.code() == 200) {
                JsonElement content = response.body();
                Conversations iConvs = new Gson().fromJson(content, Conversations.class);
                Conversations currentConvs = ConversationStore.getInstance(this).getConversations();
                // The store is rewritten only when it is empty or differs from the reply. When
                // they are equal, convs stays empty and the broadcast carries an empty list with
                // ERROR false.
                if (currentConvs == null || currentConvs.isEmpty() || !currentConvs.equals(iConvs)) {
                    if (currentConvs != null && !currentConvs.isEmpty()) {
                        for (Conversation conv: iConvs) {
                            boolean found = false;
                            for (Conversation current: currentConvs) {
                                // Only stored conversations that have messages and a conversator
                                // can donate messages. Others are replaced by the server copy as
                                // it is.
                                if (current.messages != null && !current.messages.isEmpty() && conv.conversator != null && current.conversator != null) {
                                    if (conv.conversator.user_id == current.conversator.user_id) {
                                        conv.messages = current.messages;
                                        convs.add(conv);
                                        found = true;
                                        break;
                                    }
                                }
                            }
                            if (!found) convs.add(conv);
                        }
                    } else {
                        convs.addAll(iConvs);
                    }
                    ConversationStore.getInstance(this).saveConversations(convs);
                }
                error = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent(ACTION_GET_CONVERSATIONS);
        broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", error);
        if (!error)
            broadcastIntent.putExtra("conversations", convs);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Page 0 asks for up to 1000 alerts, any other page for 20. Each alert gets a display date in
     * the device locale (two-digit day, short month name, year, then hours:minutes), or an empty
     * string when it has no date.
     */
    private void fetchAlerts(int page, boolean sendUpdate) {
        int pageSize;
        if (page == 0 )
            pageSize = 1000;
        else
            pageSize = 20;
        Call<JsonElement> alertsRequest = beqbeClient.getAlerts(authToken, page, pageSize, MediaTypes.privateGroup);
        boolean error = true;
        Alerts alerts = new Alerts();
        try {
            retrofit2.Response<JsonElement> response = alertsRequest.execute();
            if (response.code() == 200) {
                JsonElement content = response.body();
                alerts = new Gson().fromJson(content, Alerts.class);
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault());
                for (Alert a: alerts) {
                    if (a.date != null) {
                        a.dateParsed = sdf.format(a.date);
                    }
                    else {
                        a.dateParsed = "";
                    }
                }

                // An empty reply leaves the stored alerts as they were, although the broadcast
                // still reports success.
                if (alerts.size() != 0)
                    AlertStore.getInstance(this).saveAlerts(alerts);
                error = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (sendUpdate) {
            Intent broadcastIntent = new Intent(ACTION_GET_ALERTS);
            if (!error) {
                broadcastIntent.putExtra("alerts", alerts);
            }
            broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", error);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Messages are saved per conversation in a file named after its id, so conversation 5 goes to
     * 5.json under getFilesDir(). A body without a "messages" key still counts as success, with no
     * messages extra.
     */
    private void fetchMessages(int convId) {
        final Call<JsonElement> messagesRequest = beqbeClient.getMessages(convId, authToken, MediaTypes.privateGroup);
        final Intent broadcastIntent = new Intent(ACTION_GET_MESSAGES);
        boolean error = true;
        try {
            retrofit2.Response<JsonElement> response = messagesRequest.execute();
            if (response.code() == 200) {
                JsonElement content = response.body();
                if (content == null || !content.isJsonObject()) {
                    broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                    return;
                }
                JsonObject object = content.getAsJsonObject();
                if (object.has("messages")) {
                    JsonArray listMessages = object.get("messages").getAsJsonArray();
                    Messages messages = new Gson().fromJson(listMessages, Messages.class);
                    MessageStore.getInstance(new File(getFilesDir(), convId + ".json")).saveMessages(messages);
                    broadcastIntent.putExtra("messages",messages);
                    Log.d("MESSAGES","messages received: " + String.valueOf(messages.size()));
                }
                error = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * The conversation id arrives as userId and is sent under user_id, the same body
     * createMessageForUser sends. 200 and 201 both count as success.
     */
    private void createMessageInConversation(int userId, String text) {
        JsonObject objMain = new JsonObject();
        objMain.addProperty("user_id",userId);
        objMain.addProperty("text", text);
        final Call<Void> messageRequest = beqbeClient.createMessage(authToken, objMain);
        boolean error = true;
        final Intent broadcastIntent = new Intent(ACTION_CREATE_MESSAGE);
        try {
            retrofit2.Response<Void> response = messageRequest.execute();
            if (response.code() == 200 || response.code() == 201) {
                error = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    private void createMessageForUser(int userId, String text) {
        JsonObject objMain = new JsonObject();
        objMain.addProperty("user_id",userId);
        objMain.addProperty("text", text);
        final Call<Void> messageRequest = beqbeClient.createMessage(authToken, objMain);
        boolean error = true;
        final Intent broadcastIntent = new Intent(ACTION_CREATE_MESSAGE);
        try {
            retrofit2.Response<Void> response = messageRequest.execute();
            if (response.code() == 200 || response.code() == 201) {
                error = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Marks a message read without a user id. 200 and 201 count as success, and the broadcast
     * shares the action with markMessageAsReadForUser.
     */
    private void markMessageAsRead(int msgId) {
        final Call<JsonElement> messageRequest = beqbeClient.markMessageAsRead(msgId, authToken, MediaTypes.privateGroup);
        boolean error = true;
        final Intent broadcastIntent = new Intent(ACTION_MARK_MESSAGE_AS_READ);
        try {
            retrofit2.Response<JsonElement> response = messageRequest.execute();
            if (response.code() == 200 || response.code() == 201) {
                error = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Called for a single message and once per message from the bulk branch, so one bulk request
     * can produce many broadcasts.
     */
    private void markMessageAsReadForUser(int msgId, int userId) {
        final Call<JsonElement> messageRequest = beqbeClient.markMessageAsRead(msgId,  authToken, userId, MediaTypes.privateGroup);
        boolean error = true;
        final Intent broadcastIntent = new Intent(ACTION_MARK_MESSAGE_AS_READ);
        try {
            retrofit2.Response<JsonElement> response = messageRequest.execute();
            if (response.code() == 200 || response.code() == 201) {
                error = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Page 0 asks for up to 1000 contacts, any other page for 20. Any Exception, including a Gson
     * parse failure, leaves ERROR true with a null friends extra.
     */
    private void fetchBeqbeContacts(int page, boolean sendUpdate) {
        Call<JsonElement> friendsCall;
        int pageSize;
        if (page == 0 )
            pageSize = 1000;
        else
            pageSize = 20;
        friendsCall = beqbeClient.getBeqbeContacts(authToken, page, pageSize, MediaTypes.privateGroup);
        Friends friendList = null;
        boolean error = true;
        try {
            retrofit2.Response<JsonElement> response = friendsCall.execute();
            if (response.code() == 200) {
                JsonElement content = response.body();
                friendList = new Gson().fromJson(content, Friends.class);
                error = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(sendUpdate) {
            Intent broadcastIntent = new Intent(ACTION_GET_BEQBE_CONTACTS);
            broadcastIntent.putExtra("friends", friendList);
            broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", error);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Joins the valid addresses with commas and strips the trailing comma. Three entries with the
     * middle one invalid become "first,third". The reply is saved to EmailResponseStore before it
     * is broadcast.
     */
    private void checkFriends(ArrayList<String> contacts) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String email : contacts) if (email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            stringBuilder.append(email).append(",");
        }
        String emails = stringBuilder.toString().replaceAll(",$", "");
        Call<JsonElement> friendsCall = beqbeClient.checkFriends(authToken, emails);
        Intent broadcastIntent = new Intent(ACTION_GET_BEQBE_CONTACTS_FROM_PHONE);
        boolean error = true;
        try {
            retrofit2.Response<JsonElement> response = friendsCall.execute();
            if (response.code() == 200) {
                JsonElement content = response.body();
                EmailsResponse emailsResponse = new Gson().fromJson(content, EmailsResponse.class);
                EmailResponseStore.getInstance(this).saveResponse(emailsResponse);
                broadcastIntent.putExtra("emails_response", emailsResponse);
                error = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Uses the same filtering and joining as checkFriends. Only a 200 reply counts as success.
     */
    private void inviteFriends(ArrayList<String> contacts) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String email : contacts) if (email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            stringBuilder.append(email).append(",");
        }
        String emails = stringBuilder.toString().replaceAll(",$", "");
        Call<Void> inviteCall = beqbeClient.inviteFriends(authToken, emails);
        boolean error = true;
        Intent broadcastIntent = new Intent(ACTION_SEND_INVITES);
        try {
            retrofit2.Response<Void> response = inviteCall.execute();
            if (response.code() == 200) {
                error = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Deletes the FCM token record first and ignores its outcome, then ends the session. Only a
     * 204 counts as success, and only then are files, cache, the stored profile and the Firebase
     * instance id wiped.
     */
    private void closeSession() {
        SharedPreferences preferences = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
        boolean error = false;
        JsonObject fcmObj = new JsonObject();
        fcmObj.addProperty("token", preferences.getString("com.tortedex.beqbe.FCM_TOKEN", ""));
        fcmObj.addProperty("kind", "android");
        Call<Void> deleteFcmTokenCall = beqbeClient.deleteFCMToken(fcmObj, authToken);
        try {
            deleteFcmTokenCall.execute();
        } catch (IOException e ) {
            e.printStackTrace();
        }
        Call<Void> closeSessionCall = beqbeClient.closeSession(authToken);
        try {
            Response<Void> response = closeSessionCall.execute();
            if (response.code() != 204) {
                error = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            error = true;
        }
        if (!error) {
            deleteRecursively(this.getFilesDir());
            deleteRecursively(this.getCacheDir());
            ProfileController.getInstance(this).clear();
            try {
                // deleteInstanceId blocks, which is fine here because this already runs on the
                // worker thread.
                FirebaseInstanceId.getInstance().deleteInstanceId();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(ACTION_CLOSE_SESSION);
        broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Builds a client with the default sign-in options and starts sign-out. The returned Task is
     * not awaited, so the sign-out may finish after this intent.
     */
    private void signOutGoogle() {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        GoogleSignInClient mSignInClient = GoogleSignIn.getClient(this, options);
        mSignInClient.signOut();
    }

    /**
     * On a 200 reply, saves the token and the sended_to_server flag, which fetchProfile reads to
     * decide whether to resend. On failure neither value changes.
     */
    private void sendFcmToken(final String token) {
        Log.d("MyIntentService","Send FCM TOKEN");
        boolean errors = true;
        JsonObject objMain = new JsonObject();
        objMain.addProperty("token",token);
        objMain.addProperty("kind","android");
        Call<JsonElement> fcmCall = beqbeClient.sendFCMToken(authToken, objMain);
        final Intent broadcastIntent = new Intent(ACTION_UPDATE_FCM_TOKEN);
        try {
            retrofit2.Response<JsonElement> response = fcmCall.execute();
            if (response.code() == 200) {
                errors = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!errors) {
            SharedPreferences settings = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("com.tortedex.beqbe.FCM_TOKEN", token);
            editor.putBoolean("sended_to_server", true);
            editor.apply();
        }
        broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", errors);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Deletes one link by id. The reply and any IOException are ignored.
     */
    private void deleteProfileLink(Link link) {
        final Call<Void> linkCall = beqbeClient.deleteProfLink(link.id, authToken);
        try {
            linkCall.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the whole Link object. The reply is ignored.
     */
    private void updateProfileLink(Link link) {
        final Call<JsonElement> linkCall = beqbeClient.updateProfileLink(authToken, link);
        try {
            linkCall.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-200 reply broadcasts with no ERROR extra. Any exception, including a Gson parse
     * failure, sets ERROR true.
     */
    private void fetchAgenda(String from) {
        final Call<JsonElement> call;
        if (from != null) {
            call = beqbeClient.getAgendaFrom(authToken, MediaTypes.privateGroup, from, 100);
        } else {
            call = beqbeClient.getAgenda(authToken, MediaTypes.privateGroup, 200);
        }
        final Intent broadcastIntent = new Intent(ACTION_GET_AGENDA);

        try {
            retrofit2.Response<JsonElement> response = call.execute();
            if (response.code() == 200) {
                CubesGrid gridCubes = new Gson().fromJson(response.body(), CubesGrid.class);
                broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", false);
                broadcastIntent.putExtra("agenda", gridCubes);
            }
        } catch (Exception e) {
            e.printStackTrace();
            broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
        }

        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(broadcastIntent);
    }

    /**
     * Deletes files at every depth but leaves every directory in place, including f itself.
     */
    private void deleteRecursively(File f) {
        if (f.exists()) {
            String[] files = f.list();
            for (String fileName: files) {
                File f2 = new File(f, fileName);
                if (f2.isDirectory()) {
                    deleteRecursively(f2);
                } else if (f2.isFile()) {
                    if (f2.exists())
                        f2.delete();
                }
            }
        }
    }

    /**
     * Success needs a 2xx reply with join_url, which sends the URL and returns. A 2xx reply with
     * no body returns with no broadcast; every other path falls through to an error broadcast.
     */
    private void fetchGoToWebinarUrl(String id) {
        Call<JsonElement> call = beqbeClient.getGoToWebinarUrl(id, authToken);
        Intent broadcastIntent = new Intent(ACTION_GO_TO_WEBINAR_URL);
        try {
            retrofit2.Response<JsonElement> response = call.execute();
            if (response.isSuccessful()) {
                JsonElement jsonElement = response.body();
                if (jsonElement == null) {
                    return;
                }
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                if (jsonObject.has("join_url")) {
                    String url = jsonObject.get("join_url").getAsString();
                    broadcastIntent.putExtra("GoToWebinarUrl", url);
                    broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", false);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        broadcastIntent.putExtra("com.tortedex.beqbe.ERROR", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

    }

    /**
     * "error" takes priority over "email". With neither key it throws a JSONException, which
     * registerUser catches and reports as an error.
     */
    private String extractErrorOrEmail(JSONObject object) throws JSONException {
        if (object.has("error"))
            return object.getString("error");
        else if(object.has("email"))
        return object.getString("email");
        else
            throw new JSONException("Error key not found");
    }

    /**
     * A non-empty MediaTypes.contentLanguage overrides the device language.
     */
    private String preferredLanguage() {
        return MediaTypes.contentLanguage.isEmpty() ? Locale.getDefault().getLanguage() : MediaTypes.contentLanguage;
    }
}
