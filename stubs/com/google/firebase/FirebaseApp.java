// Stand-in for com.google.firebase.FirebaseApp (Firebase's per-app context), which the real SDK
// builds from the Application at start-up.
package com.google.firebase;

import android.app.Application;
import android.content.Context;

/**
 * The Firebase context of the running Application. A new Application (Robolectric builds one
 * per test) gets a new FirebaseApp, and with it fresh Firestore, Auth and Messaging instances.
 */
public final class FirebaseApp {

    private static FirebaseApp instance;

    private final Application application;

    private FirebaseApp(Application application) {
        this.application = application;
    }

    public static synchronized FirebaseApp getInstance() {
        Application current = currentApplication();
        if (instance == null || instance.application != current) {
            instance = new FirebaseApp(current);
        }
        return instance;
    }

    public Context getApplicationContext() {
        return application;
    }

    private static Application currentApplication() {
        // ActivityThread is hidden from the SDK but present at run time (also under Robolectric).
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No running Application", e);
        }
    }
}
