/*
 * Builds a settings intent for the bridge's activity and starts it. The channel id is read by
 * reflection from Notifications.CHANNEL_ID, and if the activity can't be started a message is
 * shown rather than an exception escaping.
 */
package com.sollarel.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Field;

// Opens the notification channel settings, or the app's details page before API 26.
public final class OpenNotificationSettingsTask implements Runnable {
    public final MainActivity.ImageBridge bridge;

    public OpenNotificationSettingsTask(MainActivity.ImageBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        try {
            // Default channel id, used when the field can't be read.
            String channelId = "dream_sport_notifications_v7";
            try {
                // getField only sees public fields; if the field is missing the default above is
                // kept. get(null) reads it as static, and String.valueOf turns a null value into
                // the text "null" rather than throwing.
                Field channelIdField = Notifications.class.getField("CHANNEL_ID");
                channelId = String.valueOf(channelIdField.get(null));
            } catch (Exception ignored) {
            }

            Intent intent;
            // Per-channel settings screens exist from API 26; older releases fall back to the
            // app's details page, identified by a "package:<name>" URI.
            if (Build.VERSION.SDK_INT >= 26) {
                intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, bridge.activity.getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            } else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + bridge.activity.getPackageName()));
            }
            // Throws ActivityNotFoundException if nothing handles the action, which the outer
            // catch turns into a message.
            bridge.activity.startActivity(intent);
        } catch (Exception e) {
            MainActivity.showMessage(bridge.activity, "مش قادر أفتح إعدادات الإشعارات");
        }
    }
}
