// Stand-in for Firebase's FirebaseApp (Firebase cannot be had here): the list of initialized
// apps of this process, each holding its options until deleted.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseApp {
    private static final List<FirebaseApp> APPS = new ArrayList<>();
    private final Context context;
    private final FirebaseOptions options;

    private FirebaseApp(Context context, FirebaseOptions options) {
        this.context = context;
        this.options = options;
    }

    public static List<FirebaseApp> getApps(Context context) {
        synchronized (APPS) {
            return new ArrayList<>(APPS);
        }
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        synchronized (APPS) {
            if (!APPS.isEmpty()) throw new IllegalStateException("FirebaseApp already exists");
            FirebaseApp app = new FirebaseApp(context.getApplicationContext(), options);
            APPS.add(app);
            return app;
        }
    }

    public static FirebaseApp getInstance() {
        synchronized (APPS) {
            if (APPS.isEmpty()) throw new IllegalStateException("Default FirebaseApp is not initialized");
            return APPS.get(0);
        }
    }

    public Context getApplicationContext() {
        return context;
    }

    public FirebaseOptions getOptions() {
        return options;
    }

    public void delete() {
        synchronized (APPS) {
            APPS.remove(this);
        }
    }
}
