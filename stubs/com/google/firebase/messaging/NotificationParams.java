/* Stand-in for the push library's notification values in a message bundle ("gcm.n.*", older "gcm.notification.*"). */
package com.google.firebase.messaging;

import android.os.Bundle;

public final class NotificationParams {
  private final Bundle bundle;

  public NotificationParams(Bundle bundle) {
    this.bundle = bundle;
  }

  public static boolean isNotification(Bundle bundle) {
    for (String key : bundle.keySet()) {
      if (key.startsWith("gcm.n.") || key.startsWith("gcm.notification.")) return true;
    }
    return false;
  }

  public String getString(String name) {
    String v = bundle.getString("gcm.n." + name);
    return v != null ? v : bundle.getString("gcm.notification." + name);
  }
}
