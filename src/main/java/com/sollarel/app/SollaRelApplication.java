/*
 * Creates the notification channel at startup and starts push-token handling only when
 * PushRegistry has at least one entry. A failure in either step is swallowed, so the app keeps
 * running with push disabled.
 */
package com.sollarel.app;

import android.app.Application;
import android.util.Log;

import java.util.ArrayList;

public class SollaRelApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Канал уведомлений создаём всегда.
        try { Notifications.ensureChannel(this); } catch (Throwable ignored) {}
        // FCM запускаем только если Firebase подключён (есть хотя бы одна запись),
        // иначе приложение работает без FCM.
        boolean fcmOn;
        try {
            ArrayList<?> clients;
            // The entries are copied while holding the lock and checked for emptiness outside it.
            synchronized (PushRegistry.lock) {
                clients = new ArrayList<>(PushRegistry.entries.values());
            }
            fcmOn = !clients.isEmpty();
        } catch (Throwable t) { fcmOn = false; }
        if (fcmOn) {
            PushTokenManager.start(this);
        } else {
            Log.i("SollaRelFCM",
                "Firebase not configured yet; FCM disabled, app works normally");
        }
    }
}
