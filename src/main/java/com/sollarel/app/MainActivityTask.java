/*
 * Runnable that does one of three jobs chosen by kind: 0 passes text to the page's token hook as a
 * JavaScript string, 1 downloads text as a URL into the cache's shared folder, and any other kind
 * shows text as a long toast. Kind 1 blocks on network and disk, so it is meant for a worker
 * thread and reports back through runOnUiThread.
 */
package com.sollarel.app;

import android.webkit.WebView;
import android.widget.Toast;

import handlers.ErrorRunnable;
import tasks.PostedRunnable;

import org.json.JSONObject;

public final class MainActivityTask implements Runnable {
  public final int kind;
  public final MainActivity activity;
  public final String text;

  public MainActivityTask(MainActivity activity, String text, int kind) {
    this.kind = kind;
    this.activity = activity;
    this.text = text;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
            WebView webView = activity.webView;
            if (webView != null) {
              // JSONObject.quote escapes and wraps the value, so a null text arrives as the string
              // "null"; the && guard makes the call do nothing when the page defines no hook.
              webView.evaluateJavascript("window.__dsFcmToken&&window.__dsFcmToken(" + JSONObject.quote(String.valueOf(text)) + ")", null);
            }
          }
      break;
      case 1: {
            try {
              java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(text).openConnection();
              con.setConnectTimeout(20000);
              con.setReadTimeout(60000);
              con.setRequestProperty("User-Agent", "SollaRelAndroid");
              int code = con.getResponseCode();
              // Any status other than 200 goes to the error path below.
              if (code != 200) throw new Exception("HTTP " + code);

              java.io.File dir = new java.io.File(activity.getCacheDir(), "shared");
              if (!dir.exists()) dir.mkdirs();
              // Every download writes over this same file name.
              java.io.File apk = new java.io.File(dir, "dream-sport-update.apk");

              try (java.io.InputStream in = con.getInputStream();
                   java.io.FileOutputStream out = new java.io.FileOutputStream(apk)) {
                byte[] buffer = new byte[16384];
                int r;
                while ((r = in.read(buffer)) > 0) out.write(buffer, 0, r);
              }

              // A body under 100000 bytes counts as a failure even after a 200 response.
              if (apk.length() < 100000) throw new Exception("small file");
              activity.runOnUiThread(new PostedRunnable(3, this));
            } catch (Exception err) {
              activity.runOnUiThread(new ErrorRunnable(this, err, 8));
            }
          }
      break;
      default: {
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
          }
      break;
    }
  }
}
