/*
 * Stand-in for the push library (its server can't be had here): the service base that takes a
 * delivered push Intent and runs it through the app's ThumbnailLoadTask default mode, which calls
 * handleIntent and then signals completion, after which the service stops.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sollarel.app.ThumbnailLoadTask;

import tasks.CompletionSignal;

public abstract class EnhancedIntentService extends Service {
  public abstract void handleIntent(Intent intent);

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      new ThumbnailLoadTask(this, intent, new CompletionSignal(() -> stopSelfResult(startId)), 2).run();
    }
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
