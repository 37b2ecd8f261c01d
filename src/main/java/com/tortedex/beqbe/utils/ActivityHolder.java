/*
 * Process-wide holder for one Activity reference: getInstance creates the single instance on first
 * call, and callers store and read the Activity, which starts null, through setActivity and
 * getActivity.
 */
package com.tortedex.beqbe.utils;

import android.app.Activity;

public class ActivityHolder {

    private static ActivityHolder instance = null;

    private Activity activity = null;

    private ActivityHolder() {
    }

    public static ActivityHolder getInstance() {
        if (instance == null) {
            instance = new ActivityHolder();
        }
        return instance;
    }

    public Activity getActivity() {
        return this.activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
