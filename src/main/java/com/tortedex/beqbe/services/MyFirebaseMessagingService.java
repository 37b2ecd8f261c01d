package com.tortedex.beqbe.services;

import android.content.Context;
import android.content.ContextWrapper;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Firebase Cloud Messaging entry point. Keeps the registration token Firebase hands over, which
 * MyIntentService sends to the backend when it changes.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String PREFS = "fcm";

    @Override
    public void onNewToken(String token) {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("token", token).apply();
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
