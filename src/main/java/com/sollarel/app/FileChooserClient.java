/*
 * Answers a page's file input by saving the WebView callback and its options on MainActivity, then
 * either asking for image read permission or opening the picker at once.
 */
package com.sollarel.app;

import android.Manifest;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class FileChooserClient extends WebChromeClient {
  private final MainActivity activity;

  FileChooserClient(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> cb, FileChooserParams p) {
    MainActivity a = activity;
    // A chooser still waiting is answered with null first, so the page's earlier request ends
    // before the new callback replaces it.
    if (a.filePathCallback != null) a.filePathCallback.onReceiveValue(null);
    a.filePathCallback = cb;
    a.fileChooserParams = p;
    if (!a.hasImagePermission()) {
      // READ_MEDIA_IMAGES replaced storage reads for images from API 33, so the permission asked
      // for depends on the release.
      a.requestPermissions(new String[]{ Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE }, MainActivity.REQ_IMAGE_PERM);
    } else {
      a.openFilePicker();
    }
    return true;
  }
}
