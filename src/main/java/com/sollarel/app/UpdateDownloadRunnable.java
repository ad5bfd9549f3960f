/*
 * Starts an app update download: a null URL or any URL outside the app's own site is replaced with
 * the site's default APK address, a toast is shown on the calling thread, and MainActivityTask
 * kind 1 runs the download on a new thread.
 */
package com.sollarel.app;

import android.widget.Toast;

final class UpdateDownloadRunnable implements Runnable {
  private final MainActivity.ImageBridge bridge;
  private final String url;

  UpdateDownloadRunnable(MainActivity.ImageBridge bridge, String url) {
    this.bridge = bridge;
    this.url = url;
  }

  @Override
  public final void run() {
    String u = this.url == null || !this.url.startsWith("https://webapp.example/")
      ? "https://webapp.example/app.apk"
      : this.url;
    MainActivity ma = bridge.mainActivity;
    Toast.makeText(ma, "بدأ تنزيل التحديث، استنى ثواني…", Toast.LENGTH_LONG).show();
    new Thread(new MainActivityTask(ma, u, 1)).start();
  }
}
