package handlers;

import com.sollarel.app.MainActivity;
import com.sollarel.app.MainActivityTask;

/** Tells the user on the UI thread that the update download failed, with the reason. */
public final class ErrorRunnable implements Runnable {
  private final MainActivityTask task;
  private final Exception err;
  private final int code;

  public ErrorRunnable(MainActivityTask task, Exception err, int code) {
    this.task = task;
    this.err = err;
    this.code = code;
  }

  @Override
  public final void run() {
    MainActivity.showMessage(task.activity, "مش قادر أنزّل التحديث: " + err.getMessage());
  }
}
