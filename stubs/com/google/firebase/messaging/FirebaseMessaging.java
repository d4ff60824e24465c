// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging, a
// Google-hosted push service).
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * Hands out this install's registration token: made at random on first use and kept in
 * SharedPreferences ("messaging_stand_in").
 */
public class FirebaseMessaging {

    private static final String PREFS = "messaging_stand_in";

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        // Unlike the real single default-app instance, this is a new object each time, sharing the
        // token through preferences.
        return new FirebaseMessaging();
    }

    public Task<String> getToken() {
        SharedPreferences prefs = FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            // Made locally from two dashless random UUIDs, 64 hex characters, never refreshed,
            // where the real client gets tokens from FCM servers.
            token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        String result = token;
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(result));
        return source.getTask();
    }
}
