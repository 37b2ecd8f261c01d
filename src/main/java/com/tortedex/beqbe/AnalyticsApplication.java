package com.tortedex.beqbe;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;

/**
 * The application: holds the one analytics tracker the screens send their events to.
 */
public class AnalyticsApplication extends Application {
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase's values come from res/values/firebase_local.xml.
        FirebaseApp.initializeApp(this);
        FacebookSdk.sdkInitialize(this);
    }

    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }

    public Tracker getTracker() {
        return getDefaultTracker();
    }
}
