package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's FirebaseApp: Google's push and analytics services are not reachable
 * here. It only keeps the application context for the other Firebase stand-ins.
 */
public class FirebaseApp {

    private static FirebaseApp instance;

    final Context context;

    private FirebaseApp(Context context) {
        this.context = context.getApplicationContext();
    }

    public static FirebaseApp initializeApp(Context context) {
        instance = new FirebaseApp(context);
        return instance;
    }

    public static Context getContext() {
        return instance == null ? null : instance.context;
    }
}
