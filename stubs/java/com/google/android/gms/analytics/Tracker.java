package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker (the analytics SDK is not served at a usable version and
 * needs Google's servers): it keeps every hit it is sent, in order, instead of uploading it.
 */
public class Tracker {
    private final List<Map<String, String>> sent = new ArrayList<>();

    public synchronized void send(Map<String, String> hit) {
        sent.add(hit);
    }

    /**
     * The SDK's Tracker has no getSentHits method.
     */
    public synchronized List<Map<String, String>> getSentHits() {
        return Collections.unmodifiableList(new ArrayList<>(sent));
    }
}
