/*
 * Stand-in for the messaging SDK's entry point (stubs/; the SDK comes only as an AAR). getToken
 * completes with this install's token: a random UUID made on the first call and kept in the app's
 * preferences ("firebase_messaging", key "token"), so later calls give the same one. A failure to
 * read or write them fails the task.
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    @NonNull
    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    @NonNull
    public synchronized Task<String> getToken() {
        try {
            SharedPreferences prefs = ActivityThread.currentApplication()
                    .getSharedPreferences("firebase_messaging", 0);
            String token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString("token", token).commit();
            }
            return new Task<>(token, null);
        } catch (RuntimeException e) {
            return new Task<>(null, e);
        }
    }
}
