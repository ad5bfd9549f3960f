/*
 * Stand-in for the push library's service: a delivered push is an Intent whose extras are the
 * message bundle; a new registration token comes as NEW_TOKEN with a "token" extra.
 */
package com.google.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;

public class FirebaseMessagingService extends EnhancedIntentService {
  public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

  @Override
  public void handleIntent(Intent intent) {
    if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
      onNewToken(intent.getStringExtra("token"));
      return;
    }
    Bundle extras = intent.getExtras();
    onMessageReceived(new RemoteMessage(extras == null ? new Bundle() : extras));
  }

  public void onMessageReceived(RemoteMessage message) {}

  public void onNewToken(String token) {}
}
