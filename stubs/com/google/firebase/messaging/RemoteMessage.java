/* Stand-in for the push library's message: the raw bundle, and the data map and notification the app fills from it. */
package com.google.firebase.messaging;

import android.os.Bundle;

import androidx.collection.SimpleArrayMap;

public final class RemoteMessage {
  public final Bundle bundle;
  public SimpleArrayMap<String, String> data;
  public Notification notification;

  public RemoteMessage(Bundle bundle) {
    this.bundle = bundle;
  }

  /* The notification part: title and body. */
  public static final class Notification {
    private final String title;
    private final String body;

    public Notification(NotificationParams params) {
      this.title = params.getString("title");
      this.body = params.getString("body");
    }

    public String getTitle() {
      return title;
    }

    public String getBody() {
      return body;
    }
  }
}
