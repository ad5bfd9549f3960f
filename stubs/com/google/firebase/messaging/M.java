/* Stand-in for the push library's pending delivery: the Intent and what finishes it. */
package com.google.firebase.messaging;

import android.content.Intent;

public final class M {
  public interface Finisher {
    void c(Object result);
  }

  public final Intent a;
  public final Finisher b;

  public M(Intent intent, Finisher finisher) {
    this.a = intent;
    this.b = finisher;
  }
}
