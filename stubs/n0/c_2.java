/* Stand-in for the push library's notification values in a message bundle ("gcm.n.*", older "gcm.notification.*"). */
package n0;

import android.os.Bundle;

public final class c_2 {
  private final Bundle bundle;

  public c_2(Bundle bundle) {
    this.bundle = bundle;
  }

  public static boolean l(Bundle bundle) {
    for (String key : bundle.keySet()) {
      if (key.startsWith("gcm.n.") || key.startsWith("gcm.notification.")) return true;
    }
    return false;
  }

  public String get(String name) {
    String v = bundle.getString("gcm.n." + name);
    return v != null ? v : bundle.getString("gcm.notification." + name);
  }
}
