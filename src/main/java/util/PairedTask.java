package util;

import android.net.Uri;

import com.sollarel.app.PhotoPickerActivity;

import java.util.ArrayList;

/** Hands a scanned image list to the picker on the UI thread. */
public final class PairedTask implements Runnable {
  private final PhotoPickerActivity activity;
  private final ArrayList<Uri> items;
  private final int code;

  public PairedTask(PhotoPickerActivity activity, ArrayList<Uri> items, int code) {
    this.activity = activity;
    this.items = items;
    this.code = code;
  }

  @Override
  public final void run() {
    activity.showImages(items);
  }
}
