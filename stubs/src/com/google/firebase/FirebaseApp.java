package com.google.firebase;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Firebase SDK's FirebaseApp, which no registry here serves: like the SDK, it
 * sets up the default app only when the app has a non-empty "google_app_id" string resource, and
 * makes no network calls.
 */
public class FirebaseApp {

    private static final List<FirebaseApp> apps = new ArrayList<>();

    private FirebaseApp() {}

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (!apps.isEmpty()) return apps.get(0);
        int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
        if (id == 0 || TextUtils.isEmpty(context.getString(id))) return null;
        FirebaseApp app = new FirebaseApp();
        apps.add(app);
        return app;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(apps);
    }
}
