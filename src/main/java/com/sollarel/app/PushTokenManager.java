package com.sollarel.app;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

/** Keeps the push registration token where the page reads it ("fcm_token" in "dream_sport"). */
public final class PushTokenManager {
    private PushTokenManager() {}

    public static void start(Context c) {
        saveToken(c, FirebaseMessaging.getToken(c));
    }

    public static void saveToken(Context c, String token) {
        c.getSharedPreferences("dream_sport", Context.MODE_PRIVATE).edit().putString("fcm_token", token).apply();
    }
}
