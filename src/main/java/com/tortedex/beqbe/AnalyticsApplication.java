/*
 * At process start this initializes Firebase and the Facebook SDK, then reads the stored private
 * group. When none was saved, the current MediaTypes.privateGroup value is passed as the default,
 * so it stays unchanged.
 */
package com.tortedex.beqbe;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.tortedex.beqbe.utils.MediaTypes;

/**
 * The application: holds the one analytics tracker the screens send their events to, and starts
 * in the private group stored at sign-in, if any.
 */
public class AnalyticsApplication extends Application {
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase's values come from res/values/firebase_local.xml.
        FirebaseApp.initializeApp(this);
        FacebookSdk.sdkInitialize(this);
        // A private group's member, as stored at sign-in, runs as that group after a restart too.
        MediaTypes.privateGroup = getSharedPreferences("MyApp_Settings", MODE_PRIVATE)
                .getString("com.tortedex.beqbe.USER_PRIVATE_GROUP", MediaTypes.privateGroup);
    }

    /**
     * Builds the single Tracker on the first call and returns it after that. It is synchronized so
     * that callers arriving at the same time cannot each build one.
     */
    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }
}
