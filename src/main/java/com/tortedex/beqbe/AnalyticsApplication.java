package com.tortedex.beqbe;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The application: holds the one analytics tracker the screens send their events to.
 */
public class AnalyticsApplication extends Application {
    private Tracker tracker;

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
