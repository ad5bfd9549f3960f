/*
 * Dialog button handler that asks the system for the stored permissions under
 * MainActivity.REQ_NOTIF_PERM, whichever button index fired it.
 */
package com.sollarel.app;

import android.content.DialogInterface;

final class PermissionRequestListener implements DialogInterface.OnClickListener {
  private final MainActivity activity;
  private final String[] permissions;

  PermissionRequestListener(MainActivity activity, String[] permissions) {
    this.activity = activity;
    this.permissions = permissions;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    activity.requestPermissions(permissions, MainActivity.REQ_NOTIF_PERM);
  }
}
