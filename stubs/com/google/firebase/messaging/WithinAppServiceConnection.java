/* Stand-in for the push library's pending delivery: the Intent and the signal that finishes it. */
package com.google.firebase.messaging;

import android.content.Intent;

import tasks.CompletionSignal;

public final class WithinAppServiceConnection {
  public static final class BindRequest {
    public final Intent intent;
    public final CompletionSignal signal;

    public BindRequest(Intent intent, CompletionSignal signal) {
      this.intent = intent;
      this.signal = signal;
    }
  }
}
