/*
 * Forwards every download the WebView starts to MainActivity.startDownload with its address, user
 * agent, content disposition and MIME type, dropping the content length.
 */
package com.sollarel.app;

import android.webkit.DownloadListener;

final class DownloadStartListener implements DownloadListener {
  private final MainActivity activity;

  DownloadStartListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onDownloadStart(String u, String ua, String cd, String mt, long cl) {
    MainActivity.startDownload(activity, u, ua, cd, mt);
  }
}
