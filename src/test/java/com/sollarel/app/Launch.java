package com.sollarel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start under its host: Robolectric creates SollaRelApplication from the manifest and
 * MainActivity is started from a launcher intent, with the -Dopen_tab / -Dopen_url values as
 * extras. Prints the URL the WebView loads and the dialog that is open.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        for (String key : new String[]{"open_tab", "open_url"}) {
            if (System.getProperty(key) != null) intent.putExtra(key, System.getProperty(key));
        }
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        System.out.println("Application: " + a.getApplication().getClass().getName());
        System.out.println("WebView loads: " + shadowOf(a.webView).getLastLoadedUrl());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing()) {
            System.out.println("Dialog: " + shadowOf(d).getTitle() + "\n  " + shadowOf(d).getMessage()
                + "\n  [" + d.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] [" + d.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        }
    }
}
