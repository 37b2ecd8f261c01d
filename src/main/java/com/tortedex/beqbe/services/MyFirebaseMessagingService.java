/*
 * Stores each new Firebase token before passing it to MyIntentService, then routes every push by
 * the JSON inside it. A chat message skips the notification only when the "MyApp_Settings"
 * preferences show the sender's chat or the conversation list as open. Those two values, open_conv
 * and is_in_conv_list, are the state shared with the screens. Every other push, including a chat
 * message while neither screen is open, reaches showNotification. showNotification picks the
 * target screen from whether the payload had a sender_id.
 */
package com.tortedex.beqbe.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Message;
import com.tortedex.beqbe.views.ConversationsActivity;
import com.tortedex.beqbe.views.MainCubesActivity;

/**
 * Firebase Cloud Messaging entry point. Keeps the registration token Firebase hands over, which
 * MyIntentService sends to the backend when it changes. A push carries its payload as JSON in the
 * data key "message": a chat message (it has a sender_id) goes to the open chat or to the open
 * conversation list as a NEW_MESSAGE_RECEIVED broadcast, or while neither is open becomes a
 * notification that opens the inbox; anything else becomes a notification that opens the app with
 * that payload.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Preference file read by both onNewToken and getToken, so the file name and the "token" key
     * must match in both.
     */
    private static final String PREFS = "fcm";
    private static final String CHANNEL = "beqbe";

    @Override
    public void onNewToken(String token) {
        // The token is saved before the send, so getToken returns it even if the send to the
        // backend fails.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("token", token).apply();
        MyIntentService.startUpdateFcmToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A push whose data map has no "message" key is dropped without a notification.
        String payload = remoteMessage.getData().get("message");
        if (payload == null) {
            return;
        }
        // A payload that is not a JSON object throws here, so nothing is broadcast or shown for
        // it.
        JsonObject json = new JsonParser().parse(payload).getAsJsonObject();
        if (json.has("sender_id")) {
            Message message = new Gson().fromJson(json, Message.class);
            SharedPreferences settings = getSharedPreferences("MyApp_Settings", MODE_PRIVATE);
            // Example: open_conv 42 and a message from sender 42 gives a broadcast. open_conv left
            // at its default of -1 with is_in_conv_list false falls through to a notification.
            if (settings.getInt("open_conv", -1) == message.sender_id
                    || settings.getBoolean("is_in_conv_list", false)) {
                Intent intent = new Intent("com.tortedex.beqbe.services.action.NEW_MESSAGE_RECEIVED");
                intent.putExtra("message", message);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                return;
            }
        }
        // The notification text is the payload's "text" field, or empty when it has none.
        showNotification(payload, json.has("text") ? json.get("text").getAsString() : "", json.has("sender_id"));
    }

    private void showNotification(String payload, String text, boolean chat) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating one again with the same id adds no second
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(this, chat ? ConversationsActivity.class : MainCubesActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtra("message", payload);
        // The payload's hash is both the request code here and the notification id below. The same
        // payload therefore replaces its own notification and intent, and FLAG_UPDATE_CURRENT
        // refreshes the extra. FLAG_IMMUTABLE is required for PendingIntents from API 31.
        PendingIntent pending = PendingIntent.getActivity(this, payload.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_logo_beqbe_short)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pending);
        manager.notify(payload.hashCode(), builder.build());
    }

    /**
     * The last token Firebase handed over, or null before the first one. Takes a ContextWrapper
     * (an Activity, Service or Application): a static getToken(Context) would clash with the
     * platform's hidden Context.getToken(Context).
     */
    public static String getToken(ContextWrapper context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", null);
    }
}
