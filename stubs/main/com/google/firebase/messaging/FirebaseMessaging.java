// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (Firebase cannot be had here). The
// token is made here, once per initialized FirebaseApp: the sender id and a random part.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final FirebaseApp app;
    private String token;

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) instance = new FirebaseMessaging(app);
        return instance;
    }

    public Task<String> getToken() {
        TaskCompletionSource<String> task = new TaskCompletionSource<>();
        if (!FirebaseApp.getApps(app.getApplicationContext()).contains(app)) {
            task.setException(new IllegalStateException("FirebaseApp was deleted"));
            return task.getTask();
        }
        synchronized (this) {
            if (token == null) {
                token = app.getOptions().getGcmSenderId() + ":" + UUID.randomUUID().toString().replace("-", "");
            }
            task.setResult(token);
        }
        return task.getTask();
    }
}
