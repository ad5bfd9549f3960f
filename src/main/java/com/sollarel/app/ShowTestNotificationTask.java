/*
 * Calls Notifications.showTest(Context) by reflection on the bridge's activity. A missing method,
 * or any exception thrown while invoking it, shows a fixed message instead of crashing.
 */
package com.sollarel.app;

import android.content.Context;

import java.lang.reflect.Method;

// Shows a test notification; if it can't be shown, a message is displayed instead.
public final class ShowTestNotificationTask implements Runnable {
    public final MainActivity.ImageBridge bridge;

    public ShowTestNotificationTask(MainActivity.ImageBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        try {
            // getMethod only finds public methods. A lookup failure, or an exception from inside
            // showTest (wrapped in InvocationTargetException), goes to the catch below.
            Method showTest = Notifications.class.getMethod("showTest", Context.class);
            // The null receiver means showTest is invoked as a static method.
            showTest.invoke(null, bridge.activity);
        } catch (Exception e) {
            MainActivity.showMessage(bridge.activity, "مش قادر أعرض إشعار الاختبار على النسخة دي");
        }
    }
}
