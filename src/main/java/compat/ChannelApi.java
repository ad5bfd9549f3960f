/*
 * Wraps the notification-channel calls for Android 8 and later in static helpers, each tied to
 * Notifications.CHANNEL_ID and CHANNEL_NAME. A caller either fetches the existing channel or
 * builds a new high-importance one and sets badge, vibration, lights and public lock-screen
 * visibility on it.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.sollarel.app.Notifications;

/** The notification-channel calls Notifications makes on Android 8 and later. */
public final class ChannelApi {
  private ChannelApi() {}

  public static NotificationChannel getChannel(NotificationManager nm) {
    // NotificationManager returns null when no channel with this id has been created.
    return nm.getNotificationChannel(Notifications.CHANNEL_ID);
  }

  public static NotificationChannel newChannel() {
    return new NotificationChannel(Notifications.CHANNEL_ID, Notifications.CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
  }

  public static void applyDefaults(NotificationChannel ch) {
    // These setters only shape the object; the platform ignores most later changes to a channel
    // that is already registered.
    ch.setShowBadge(true);
  }

  public static void enableVibration(NotificationChannel ch) {
    ch.enableVibration(true);
  }

  public static void enableLights(NotificationChannel ch) {
    ch.enableLights(true);
  }

  public static void applyVisibility(NotificationChannel ch) {
    ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
  }
}
