/*
 * Stand-in for androidx.core's NotificationCompat, which no registry here serves as a jar:
 * only the members Notifications calls, handed on to the platform's Notification.Builder.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public final class NotificationCompat {
  public static final int PRIORITY_HIGH = Notification.PRIORITY_HIGH;
  public static final String CATEGORY_MESSAGE = Notification.CATEGORY_MESSAGE;
  public static final int VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC;

  private NotificationCompat() {}

  public static class BigTextStyle {
    CharSequence text;

    public BigTextStyle bigText(CharSequence text) {
      this.text = text;
      return this;
    }
  }

  public static class Builder {
    private final Notification.Builder b;

    public Builder(Context context, String channelId) {
      // Unlike androidx.core's Builder, which also runs below Android 8.0 (API 26), this stub
      // calls the platform's two-argument constructor, which was added in API 26, so it fails on
      // older devices.
      b = new Notification.Builder(context, channelId);
    }

    public Builder setSmallIcon(int icon) { b.setSmallIcon(icon); return this; }
    public Builder setLargeIcon(Bitmap icon) { b.setLargeIcon(icon); return this; }
    public Builder setContentTitle(CharSequence title) { b.setContentTitle(title); return this; }
    public Builder setContentText(CharSequence text) { b.setContentText(text); return this; }
    public Builder setStyle(BigTextStyle style) { b.setStyle(new Notification.BigTextStyle().bigText(style.text)); return this; }
    public Builder setContentIntent(PendingIntent intent) { b.setContentIntent(intent); return this; }
    public Builder setAutoCancel(boolean auto) { b.setAutoCancel(auto); return this; }
    public Builder setPriority(int priority) { b.setPriority(priority); return this; }
    public Builder setCategory(String category) { b.setCategory(category); return this; }
    public Builder setVisibility(int visibility) { b.setVisibility(visibility); return this; }
    public Builder setOnlyAlertOnce(boolean once) { b.setOnlyAlertOnce(once); return this; }
    public Builder setSound(Uri sound) { b.setSound(sound); return this; }
    public Builder setVibrate(long[] pattern) { b.setVibrate(pattern); return this; }
    public Builder setDefaults(int defaults) { b.setDefaults(defaults); return this; }
    public Notification build() { return b.build(); }
  }
}
