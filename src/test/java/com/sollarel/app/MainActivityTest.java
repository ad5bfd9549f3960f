/*
 * Tests how MainActivity drives its WebView. It covers the URL loaded on launch and on new
 * intents, the one-time permission dialog, the file chooser through PhotoPickerActivity or the
 * system picker, link and download handling, error toasts, back navigation and handing the push
 * token to the page. Each test builds the activity with Robolectric and then calls the WebView
 * client, chrome client, download listener and permission and result callbacks directly, as the
 * platform would. A shadow supplies FileChooserParams.parseResult, which the test runtime cannot
 * run itself.
 */
package com.sollarel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowFileChooserParams.class)
public class MainActivityTest {
    /** The WebView engine reads the chooser result on a device; Robolectric has none. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        /**
         * Returns one picked URI on RESULT_OK with data, and null otherwise, which the page treats
         * as a cancel.
         */
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[]{data.getData()} : null;
        }
    }

    /**
     * This is the start URL the activity loads, and tab paths are appended to it.
     */
    static final String APP = "https://booking-app.example";

    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static String loaded(MainActivity a) {
        return shadowOf(a.webView).getLastLoadedUrl();
    }

    /**
     * Builds a minimal request for the client callbacks; only the URL and the main-frame flag vary
     * between calls.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void opensTheTabNamedByTheIntentAndKeepsState() {
        // Without extras the start URL loads unchanged.
        assertEquals(APP, loaded(start(null)));
        // Only the query of open_url is kept. Its host x is replaced by the app host, and the
        // space in Ali Z is encoded as %20.
        MainActivity a = start(new Intent().putExtra("open_url", "https://x/?tab=messages&with=Ali Z"));
        assertEquals(APP + "/?tab=messages&with=Ali%20Z", loaded(a));
        // open_tab takes precedence over a url extra that names another tab.
        assertEquals(APP + "/?tab=split", loaded(start(new Intent().putExtra("url", "https://x/?tab=other").putExtra("open_tab", "split"))));

        a.onNewIntent(new Intent().putExtra("open_tab", "booking"));
        assertEquals(APP + "/?tab=booking", loaded(a));
        // An unknown tab name is ignored, so the page stays on the booking tab loaded before.
        a.onNewIntent(new Intent().putExtra("open_tab", "unknown"));
        assertEquals(APP + "/?tab=booking", loaded(a));

        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Bundle state = new Bundle();
        c.saveInstanceState(state);
        // A restore from saved state must still leave the WebView visible.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertEquals(View.VISIBLE, restored.webView.getVisibility());
    }

    @Test
    public void firstLaunchAsksForPermissionsOnceAndReportsTheResult() {
        MainActivity a = start(null);
        // Confirming the first-launch dialog requests notification and image permissions together
        // under request code 1003.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(1003, req.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES),
            Arrays.asList(req.requestedPermissions));

        // With images denied the toast shows the partial message; with both granted it shows the
        // success message.
        a.onRequestPermissionsResult(1003, req.requestedPermissions,
            new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("تمام، تقدر تفعّل"));
        a.onRequestPermissionsResult(1003, req.requestedPermissions,
            new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("تمام، الصلاحيات اتفعّلت ✓", ShadowToast.getTextOfLatestToast());

        ShadowAlertDialog.reset();
        // A second start shows no dialog, so the first-launch prompt appears only once.
        start(null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void fileChooserAsksForImagesThenHandsThePickedUriToThePage() {
        MainActivity a = start(null);
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> cb = v -> got[0] = v;
        shadowOf(a.webView).getWebChromeClient().onShowFileChooser(a.webView, cb, null);
        // Opening the chooser first asks for the image permission under request code 1002.
        assertEquals(1002, shadowOf(a).getLastRequestedPermission().requestCode);

        // The grant is also set on the application, so any later permission check agrees with the
        // result delivered below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        a.onRequestPermissionsResult(1002, new String[]{Manifest.permission.READ_MEDIA_IMAGES},
            new int[]{PackageManager.PERMISSION_GRANTED});
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoPickerActivity.class.getName(), picker.getComponent().getClassName());

        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        // The picked URI reaches the page callback, and the stored callback is then cleared.
        assertArrayEquals(new Uri[]{photo}, got[0]);
        assertNull(a.filePathCallback);
    }

    @Test
    public void deniedImagePermissionWarnsAndFallsBackToTheSystemPicker() {
        MainActivity a = start(null);
        // The slot starts non-null, so the assertion below shows the callback really received null
        // on cancel.
        Uri[][] got = {{Uri.EMPTY}};
        shadowOf(a.webView).getWebChromeClient().onShowFileChooser(a.webView, v -> got[0] = v, null);
        a.onRequestPermissionsResult(1002, new String[]{Manifest.permission.READ_MEDIA_IMAGES},
            new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("من غير صلاحية الصور"));
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        shadowOf(a).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }

    @Test
    public void linksDownloadsErrorsAndBackFollowTheSiteRules() {
        MainActivity a = start(null);
        WebView wv = a.webView;
        WebViewClient client = shadowOf(wv).getWebViewClient();

        // Same-host links stay in the WebView. A host that only begins with the app host is handed
        // to an external activity with that URL as its data.
        assertFalse(client.shouldOverrideUrlLoading(wv, request("https://webapp.example/page", true)));
        assertTrue(client.shouldOverrideUrlLoading(wv, request("https://webapp.example.evil.test/", true)));
        assertEquals(Uri.parse("https://webapp.example.evil.test/"), shadowOf(a).getNextStartedActivity().getData());

        // An .APK link is matched regardless of case and despite its query. It is queued with
        // DownloadManager, and no activity is started.
        assertTrue(client.shouldOverrideUrlLoading(wv, request("https://webapp.example/files/app.APK?v=2", true)));
        assertNull(shadowOf(a).getNextStartedActivity());
        DownloadManager dm = (DownloadManager) a.getSystemService(Activity.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("بدأ تنزيل التطبيق"));

        // A download whose content disposition names an .apk file is queued too, which makes two
        // requests.
        shadowOf(wv).getDownloadListener().onDownloadStart("https://webapp.example/get?id=1", "ua",
            "attachment; filename=\"dream.apk\"", "application/vnd.android.package-archive", 10);
        assertEquals(2, shadowOf(dm).getRequestCount());

        ShadowToast.reset();
        // Errors on subresources stay silent, and only a main-frame failure shows the offline
        // toast.
        client.onReceivedError(wv, request("https://webapp.example/x.png", false), null);
        assertEquals(0, ShadowToast.shownToastCount());
        client.onReceivedError(wv, request(APP, true), null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("مفيش اتصال بالإنترنت"));

        // With two history entries the first back press goes back in the WebView, and the second
        // one finishes the activity.
        shadowOf(wv).pushEntryToHistory(APP);
        shadowOf(wv).pushEntryToHistory(APP + "/?tab=booking");
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void pageGetsThePushTokenWhenLoaded() {
        MainActivity a = start(null);
        a.getSharedPreferences("dream_sport", 0).edit().putString("fcm_token", "to'k\\en").apply();
        // Loading the page makes the WebView visible and evaluates a guarded call to
        // window.__dsFcmToken with the saved token.
        shadowOf(a.webView).getWebViewClient().onPageFinished(a.webView, APP);
        assertEquals(View.VISIBLE, a.webView.getVisibility());
        assertEquals("window.__dsFcmToken&&window.__dsFcmToken(\"token\")", shadowOf(a.webView).getLastEvaluatedJavascript());
    }
}
