package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Analytics, whose servers are not reachable here: it keeps and logs each
 * event.
 */
public class FirebaseAnalytics {

    public static final List<String> loggedEvents = new ArrayList<>();

    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        loggedEvents.add(name);
        Log.i("FirebaseAnalytics", name + " " + params);
    }
}
