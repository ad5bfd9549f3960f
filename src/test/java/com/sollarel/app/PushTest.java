/*
 * Tests the push side of the app: the notification channel made at app start, push registration
 * only when PushRegistry holds an entry, and SollaRelMessagingService turning delivered intents
 * into notifications or saved tokens. deliver builds the service with the message as its intent
 * and runs one start command. PushRegistry is static, so each test clears it afterwards.
 */
package com.sollarel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager nm = app.getSystemService(NotificationManager.class);

    @After
    public void clearRegistry() {
        // An entry left behind would make the next app start register for push.
        PushRegistry.entries.clear();
    }

    String token() {
        return app.getSharedPreferences("dream_sport", 0).getString("fcm_token", null);
    }

    void deliver(Intent intent) {
        Robolectric.buildService(SollaRelMessagingService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void appStartMakesTheChannelAndStartsPushOnlyWhenConfigured() {
        // The application already exists here, so its channel has high importance, and with an
        // empty registry no token was saved.
        NotificationChannel channel = nm.getNotificationChannel(Notifications.CHANNEL_ID);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertNull(token());

        // An older channel id is created so the test can show that start-up deletes it.
        nm.createNotificationChannel(new NotificationChannel("dream_sport_notifications_v6", "old", NotificationManager.IMPORTANCE_LOW));
        PushRegistry.entries.put("[DEFAULT]", new Object());
        // Rerunning onCreate with a registry entry deletes the old channel, saves a non-empty
        // token and keeps the current channel.
        app.onCreate();
        assertNull(nm.getNotificationChannel("dream_sport_notifications_v6"));
        assertFalse(token().isEmpty());
        assertNotNull(nm.getNotificationChannel(Notifications.CHANNEL_ID));
    }

    @Test
    public void pushMessageShowsANotificationThatOpensItsTab() {
        // The sound is registered with the media shadow so the direct player can prepare it and
        // report that it is playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Notifications.soundUri(app)),
            new ShadowMediaPlayer.MediaInfo(100, 0));
        // The title and body come from the gcm.notification extras and the tab from url; the
        // notification number is the hashCode of id.
        deliver(new Intent()
            .putExtra("gcm.notification.title", "Booking open")
            .putExtra("gcm.notification.body", "Fajr slot")
            .putExtra("url", "https://webapp.example/?tab=messages&with=Omar")
            .putExtra("id", "m1"));
        Notification n = shadowOf(nm).getNotification("m1".hashCode());
        assertEquals("Booking open", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Fajr slot", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notifications.CHANNEL_ID, n.getChannelId());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("messages", open.getStringExtra("open_tab"));
        // The content intent carries enough for MainActivity to rebuild the full tab path,
        // including the with parameter.
        assertEquals("/?tab=messages&with=Omar", MainActivity.tabPathFromIntent(open));
        assertTrue(Notifications.directPlayer.isPlaying());
        assertTrue(Notifications.diagnostics(app).contains("\"last_fcmTitle\":\"Booking open\""));

        // A second notification gets its own pending intent. The first one still names messages,
        // so the two are not merged.
        Notifications.show(app, "Split", "Teams", "m2", "/?tab=split");
        assertEquals("split", shadowOf(shadowOf(nm).getNotification("m2".hashCode()).contentIntent).getSavedIntent().getStringExtra("open_tab"));
        assertEquals("messages", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("open_tab"));
    }

    @Test
    public void dataOnlyMessagesUseTheirDataAndEmptyOnesShowNothing() {
        // A data-only message without a title falls back to the app's title and opens the
        // notifications tab.
        deliver(new Intent().putExtra("body", "Reminder").putExtra("from", "sender"));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("دريم سبورت", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Reminder", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("notifications", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("open_tab"));

        // A message with only an id and a tag, and no title or body, posts nothing, so the count
        // stays at one.
        deliver(new Intent().putExtra("id", "x").putExtra("gcm.notification.tag", "t"));
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void newTokenIsSavedForThePage() {
        // The service saves the token from a NEW_TOKEN intent where the page reads it.
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-2"));
        assertEquals("tok-2", token());
    }
}
