/*
 * Builds and posts the app's notifications on one sound-and-vibration channel, each opening
 * MainActivity with a tab name and an optional URL, and plays the notification sound itself when
 * the app is in front. It also keeps small time-and-title records in shared preferences and
 * reports notification, channel, volume and permission state as a JSON string. showInternal calls
 * ensureChannel before building, so the channel is in place before the first post.
 */
package com.sollarel.app;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import compat.ChannelApi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class Notifications {
  public static final String CHANNEL_ID = "dream_sport_notifications_v7";
  public static final String CHANNEL_NAME = "إشعارات دريم سبورت";
  /**
   * These ids are deleted on every ensureChannel call so they drop out of the system's channel
   * list.
   */
  private static final String[] OLD_CHANNEL_IDS = {
    "dream_sport_notifications",
    "dream_sport_notifications_v2",
    "dream_sport_notifications_v3",
    "dream_sport_notifications_v4",
    "dream_sport_notifications_v5",
    "dream_sport_notifications_v6"
  };
  /**
   * The player for the last in-app sound, kept so the next call can release it and its completion
   * or error callback can clear it.
   */
  static MediaPlayer directPlayer;

  private Notifications() {}

  public static void show(Context c, String title, String body, String tag) {
    show(c, title, body, tag, null);
  }

  public static void show(Context c, String title, String body, String tag, String targetUrl) {
    showInternal(c, title, body, tag, targetUrl, true);
  }

  private static void showInternal(
    Context c,
    String title,
    String body,
    String tag,
    String targetUrl,
    boolean playSoundNow
  ) {
    ensureChannel(c);
    Intent open = new Intent(c, MainActivity.class);
    // tabFromUrl turns a null URL into "notifications", so open_tab is always set while open_url
    // is set only when a URL exists.
    open.putExtra("open_tab", tabFromUrl(targetUrl));
    if (targetUrl != null) open.putExtra("open_url", targetUrl);
    open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    // The same tag gives the same id, so a repeat replaces the earlier notification and, through
    // FLAG_UPDATE_CURRENT, its intent extras; with no tag the clock's low 31 bits give a
    // non-negative id that changes every millisecond.
    int id = tag == null || tag.isEmpty() ? (int)(System.currentTimeMillis() & 0x7fffffff) : tag.hashCode();
    // The id is also the request code, so notifications with different ids keep separate pending
    // intents instead of sharing one set of extras.
    PendingIntent pi = PendingIntent.getActivity(c, id, open, pendingFlags);

    NotificationCompat.Builder b = new NotificationCompat.Builder(c, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_logo)
      .setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.drawable.notification_large))
      .setContentTitle(title != null && !title.isEmpty() ? title : "دريم سبورت")
      .setContentText(body == null ? "" : body)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(body == null ? "" : body))
      .setContentIntent(pi)
      .setAutoCancel(true)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOnlyAlertOnce(false)
      .setSound(soundUri(c))
      .setVibrate(new long[]{0L, 250L, 150L, 250L});
    if (Build.VERSION.SDK_INT < 26) {
      b.setDefaults(Notification.DEFAULT_LIGHTS);
    }

    NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    nm.notify(id, b.build());
    // Recorded only after notify; a null NotificationManager returns earlier and records nothing.
    record(c, "last_notification", title);

    // The extra sound plays only while the process is in front; other posts rely on the channel or
    // builder sound.
    if (playSoundNow && isForeground(c)) {
      playDirectSound(c);
    }
  }

  /**
   * Everything goes into one JSONObject; a failure reading package info drops only the version
   * fields, while any other failure stops filling and adds an "error" key holding the message.
   */
  public static String diagnostics(Context c) {
    JSONObject o = new JSONObject();
    try {
      NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
      AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
      o.put("packageName", c.getPackageName());
      o.put("sdk", Build.VERSION.SDK_INT);
      try {
        PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        o.put("versionName", pi.versionName);
        o.put("versionCode", pi.versionCode);
      } catch (Throwable ignored) {}
      o.put("channelId", CHANNEL_ID);
      if (nm != null) {
        o.put("notificationsEnabled", nm.areNotificationsEnabled());
        o.put("dndFilter", nm.getCurrentInterruptionFilter());
        if (Build.VERSION.SDK_INT >= 26) {
          NotificationChannel ch = ChannelApi.getChannel(nm);
          o.put("channelExists", ch != null);
          if (ch != null) {
            o.put("channelImportance", ch.getImportance());
            o.put("channelSound", ch.getSound() == null ? "" : ch.getSound().toString());
            o.put("channelVibration", ch.shouldVibrate());
          }
        }
      }
      if (am != null) {
        o.put("notificationVolume", am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        o.put("notificationVolumeMax", am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
        o.put("ringerMode", am.getRingerMode());
      }
      boolean postGranted = Build.VERSION.SDK_INT < 33 || c.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
      o.put("postNotificationsGranted", postGranted);
      SharedPreferences sp = c.getSharedPreferences("dream_sport", Context.MODE_PRIVATE);
      // Each record key gives two fields, e.g. "last_fcm" reads last_fcm_at and last_fcm_title
      // into last_fcmAt and last_fcmTitle; missing entries come back as empty strings.
      for (String k : new String[]{"last_fcm", "last_notification", "last_test"}) {
        o.put(k + "At", sp.getString(k + "_at", ""));
        o.put(k + "Title", sp.getString(k + "_title", ""));
      }
    } catch (Throwable e) {
      try { o.put("error", String.valueOf(e.getMessage())); } catch (Throwable ignored) {}
    }
    return o.toString();
  }

  public static void ensureChannel(Context c) {
    if (Build.VERSION.SDK_INT < 26) return;
    NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;

    for (String oldId : OLD_CHANNEL_IDS) {
      try { nm.deleteNotificationChannel(oldId); } catch (Throwable ignored) {}
    }

    // When ChannelApi.getChannel returns a channel it is left as it is, so the settings below
    // apply only when the channel is first made.
    if (ChannelApi.getChannel(nm) != null) return;

    NotificationChannel ch = ChannelApi.newChannel();
    ChannelApi.applyDefaults(ch);
    AudioAttributes attrs = new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build();
    // Same default notification sound and vibration pattern as the builder uses, so posts with and
    // without channels sound alike.
    ch.setSound(soundUri(c), attrs);
    ChannelApi.enableVibration(ch);
    ch.setVibrationPattern(new long[]{0L, 250L, 150L, 250L});
    ChannelApi.enableLights(ch);
    ChannelApi.applyVisibility(ch);
    nm.createNotificationChannel(ch);
  }

  /**
   * True only when this process's importance is foreground or higher; lower importance numbers
   * mean more important, and a failure or missing process list counts as background.
   */
  public static boolean isForeground(Context c) {
    try {
      ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
      if (am == null) return false;
      List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
      if (list == null) return false;
      for (ActivityManager.RunningAppProcessInfo info : list) {
        if (info.pid == android.os.Process.myPid()) {
          return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        }
      }
    } catch (Throwable ignored) {}
    return false;
  }

  /**
   * Synchronized so overlapping calls release one player before making the next; any failure falls
   * back to a Ringtone for the same sound.
   */
  public static synchronized void playDirectSound(Context c) {
    MediaPlayer mp = null;
    try {
      if (directPlayer != null) {
        try { directPlayer.release(); } catch (Throwable ignored) {}
        directPlayer = null;
      }
      mp = new MediaPlayer();
      mp.setAudioAttributes(new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build());
      mp.setDataSource(c, soundUri(c));
      final MediaPlayer finalMp = mp;
      mp.setOnCompletionListener(p -> {
        try { finalMp.release(); } catch (Throwable ignored) {}
        if (directPlayer == finalMp) directPlayer = null;
      });
      mp.setOnErrorListener((p, what, extra) -> {
        try { finalMp.release(); } catch (Throwable ignored) {}
        if (directPlayer == finalMp) directPlayer = null;
        return true;
      });
      mp.prepare();
      directPlayer = mp;
      mp.start();
    } catch (Throwable e) {
      try { if (mp != null) mp.release(); } catch (Throwable ignored) {}
      if (directPlayer == mp) directPlayer = null;
      try {
        Ringtone rt = RingtoneManager.getRingtone(c, soundUri(c));
        if (rt != null) {
          if (Build.VERSION.SDK_INT >= 28) {
            rt.setAudioAttributes(new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build());
          }
          rt.play();
        }
      } catch (Throwable ignored) {}
    }
  }

  /**
   * Writes key_at as local time in yyyy-MM-dd HH:mm:ss with Locale.US digits and key_title with
   * null stored as empty; apply writes asynchronously and any failure is ignored.
   */
  public static void record(Context c, String key, String title) {
    try {
      SharedPreferences sp = c.getSharedPreferences("dream_sport", Context.MODE_PRIVATE);
      sp.edit()
        .putString(key + "_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()))
        .putString(key + "_title", title == null ? "" : title)
        .apply();
    } catch (Throwable ignored) {}
  }

  /**
   * The time in the tag keeps each test's tag distinct from earlier tests, and
   * "/?tab=notifications" opens the notifications tab; the test is recorded as both
   * last_notification and last_test.
   */
  public static void showTest(Context c) {
    showInternal(
      c,
      "🔔 اختبار صوت دريم سبورت",
      "لو سمعت الصوت ده يبقى إشعارات التطبيق شغالة بصوت.",
      "sound-test-" + System.currentTimeMillis(),
      "/?tab=notifications",
      true
    );
    record(c, "last_test", "اختبار صوت الإشعار");
  }

  public static Uri soundUri(Context c) {
    return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
  }

  /**
   * Substring checks run in this order and the first match wins, e.g. "/?tab=booking&x=1" gives
   * "booking"; null or no match gives "notifications".
   */
  public static String tabFromUrl(String url) {
    if (url != null) {
      if (url.contains("tab=messages")) return "messages";
      if (url.contains("tab=booking")) return "booking";
      if (url.contains("tab=split")) return "split";
      if (url.contains("tab=dashboard")) return "dashboard";
      if (url.contains("tab=admin")) return "admin";
      if (url.contains("tab=feedback")) return "feedback";
    }
    return "notifications";
  }
}
