package com.altero.pugpigbolt.net.firebase;

import android.content.Context;

import com.altero.pugpigbolt.App;
import com.google.firebase.FirebaseApp;

/**
 * Firebase glue. Firebase counts as available once FirebaseApp.initializeApp (run at the start of
 * App.init) has set up a default app, which needs the app's Firebase options.
 */
public class AppFirebase {

    public AppFirebase() {
    }

    public static boolean isFirebaseAvailable() {
        Context context = App.getContext();
        // A null context means App is not set up yet, so Firebase counts as unavailable.
        return context != null && !FirebaseApp.getApps(context).isEmpty();
    }
}
