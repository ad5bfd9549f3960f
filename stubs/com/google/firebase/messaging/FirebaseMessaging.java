/*
 * Stand-in for the push library's token source: with no push server here, the registration
 * token is made on this device once and kept.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class FirebaseMessaging {
  private FirebaseMessaging() {}

  public static String getToken(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE);
    String token = prefs.getString("token", null);
    if (token == null) {
      token = UUID.randomUUID().toString();
      prefs.edit().putString("token", token).apply();
    }
    return token;
  }
}
