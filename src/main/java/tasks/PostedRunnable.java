/*
 * Starts the system installer for the downloaded update on the UI thread. It builds an ACTION_VIEW
 * intent for a fixed provider URI with the APK mime type, and shows any exception from starting it
 * to the user.
 */
package tasks;

import android.content.Intent;
import android.net.Uri;

import com.sollarel.app.MainActivity;
import com.sollarel.app.MainActivityTask;

/** Opens the system installer for the downloaded update, served by ShareProvider. */
public final class PostedRunnable implements Runnable {
  private final int code;
  private final MainActivityTask task;

  public PostedRunnable(int code, MainActivityTask task) {
    this.code = code;
    this.task = task;
  }

  @Override
  public final void run() {
    MainActivity a = task.activity;
    Intent install = new Intent(Intent.ACTION_VIEW);
    install.setDataAndType(Uri.parse("content://com.sollarel.app.share/dream-sport-update.apk"), "application/vnd.android.package-archive");
    // The read grant lets the installer open the provider's file without a permission of its own;
    // NEW_TASK lets it start as a separate task.
    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      a.startActivity(install);
    } catch (Exception e) {
      MainActivity.showMessage(a, "مش قادر أفتح التحديث: " + e.getMessage());
    }
  }
}
