/*
 * Turns an incoming push message into a local notification and hands new tokens to
 * PushTokenManager. Title and body come first from the message's notification part, rebuilt from
 * the raw bundle when that part is missing. Otherwise they fall back to the "title" and "body"
 * values in the string data map, which is itself rebuilt from the bundle if absent. The "id" and
 * "url" values come only from that map.
 */
package com.sollarel.app;

import android.os.Bundle;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.NotificationParams;
import com.google.firebase.messaging.RemoteMessage;

public class SollaRelMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        String title = null;
        String body = null;
        RemoteMessage.Notification n = message.notification;

        // Если уведомления нет, но бандл содержит параметры уведомления,
        // собираем уведомление из бандла.
        Bundle raw = message.bundle;
        // The rebuild runs only when NotificationParams.isNotification accepts the bundle;
        // otherwise message.notification stays null and the text must come from the data map.
        if (n == null && NotificationParams.isNotification(raw)) {
            message.notification = new RemoteMessage.Notification(new NotificationParams(raw));
        }
        n = message.notification;

        if (n != null) {
            title = n.getTitle();
            body = n.getBody();
        }

        if (message.data == null) {
            ArrayMap<String, String> m = new ArrayMap<>();
            for (String key : raw.keySet()) {
                Object val = raw.get(key);
                if (!(val instanceof String)) { continue; }
                String v = (String) val;
                // Transport keys are skipped so the rebuilt map holds only app data; non-string
                // values were already dropped above.
                if (key.startsWith("google.") || key.startsWith("gcm.")
                        || key.equals("from") || key.equals("message_type")
                        || key.equals("collapse_key")) { continue; }
                m.put(key, v);
            }
            message.data = m;
        }

        String id = null;
        String url = null;

        SimpleArrayMap<String, String> data = message.data;
        if (data != null) {
            if (title == null) { title = data.getOrDefault("title", null); }
            if (body == null) { body = data.getOrDefault("body", null); }
            id = data.getOrDefault("id", null);
            url = data.getOrDefault("url", null);
        }

        // A message with neither title nor body shows nothing and is not recorded.
        if (title == null && body == null) return;

        Notifications.record(getApplicationContext(), "last_fcm", title);
        Notifications.show(getApplicationContext(), title, body, id, url);
    }

    @Override
    public void onNewToken(String token) {
        PushTokenManager.saveToken(getApplicationContext(), token);
    }
}
