/*
 * Drives the main WebView: it reveals the view when a page finishes or the top-level load fails,
 * hands the saved push token to the page after each load, and decides where each tapped link goes.
 * Links to .apk files go to MainActivity.startDownload, the app's own site stays in the WebView,
 * and any other address is handed to the system as a view intent.
 */
package com.sollarel.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

final class AppWebViewClient extends WebViewClient {
  private final MainActivity activity;

  AppWebViewClient(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onPageFinished(WebView v, String u) {
    activity.webView.setVisibility(View.VISIBLE);
    String token = activity.getSharedPreferences("dream_sport", Context.MODE_PRIVATE).getString("fcm_token", "");
    activity.evaluateScript(token);
  }

  @Override
  public final void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
    // Only the top-level document counts, so failed images or scripts inside a page show no toast.
    if (r.isForMainFrame()) {
      activity.webView.setVisibility(View.VISIBLE);
      Toast.makeText(activity, "مفيش اتصال بالإنترنت، اتأكد من النت وافتح التطبيق تاني", Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public final boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
    String u = r.getUrl().toString();
    // The query is cut off and case is ignored, so a link ending in App.APK?v=2 is still treated
    // as a download.
    if (u.split("\\?")[0].toLowerCase().endsWith(".apk")) {
      MainActivity.startDownload(activity, u, v.getSettings().getUserAgentString(), null, "application/vnd.android.package-archive");
      return true;
    }
    // Only the app's own site stays inside the WebView; a longer host that merely starts the same way does not.
    if (u.equals("https://webapp.example") || u.startsWith("https://webapp.example/")) return false;
    try {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)));
    } catch (Exception ignored) {}
    return true;
  }
}
