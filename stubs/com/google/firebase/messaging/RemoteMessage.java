/* Stand-in for the push library's message: the raw bundle, and the data map and notification the app fills from it. */
package com.google.firebase.messaging;

import android.os.Bundle;

public final class RemoteMessage {
  public final Bundle a;
  public a.i_2 b;
  public l_2 c;

  public RemoteMessage(Bundle bundle) {
    this.a = bundle;
  }
}
