/*
 * Wraps one startActivity call so it can be posted as a Runnable; the bridge and the intent are
 * both fixed at construction.
 */
package com.sollarel.app;

import android.content.Intent;

// Starts the given intent, showing a message if no activity can handle it.
public final class StartActivityTask implements Runnable {
    public final MainActivity.ImageBridge bridge;
    public final Intent intent;

    public StartActivityTask(MainActivity.ImageBridge bridge, Intent intent) {
        this.bridge = bridge;
        this.intent = intent;
    }

    @Override
    public final void run() {
        try {
            // Any exception, such as no app handling the intent, becomes a message on the same
            // activity.
            bridge.activity.startActivity(intent);
        } catch (Exception e) {
            MainActivity.showMessage(bridge.activity, "مش قادر أفتح المشاركة، جرّب تنزيل الصورة");
        }
    }
}
