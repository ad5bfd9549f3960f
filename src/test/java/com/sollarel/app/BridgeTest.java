/*
 * Drives the page's JavaScript bridge, fetched from the activity's WebView under the name
 * AndroidBridge, and checks what each call leaves behind: saved preferences, posted notifications,
 * started intents, share-provider content, media-store rows and toasts. The update test runs a
 * local HTTP server and reroutes https URLs to it through a process-wide URL handler. It then
 * polls the main looper until the background download reports back. waitFor and failure are shared
 * helpers, and PickerTest also uses waitFor.
 */
package com.sollarel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own activity and
     * bridge.
     */
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    MainActivity.ImageBridge bridge = (MainActivity.ImageBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidBridge");

    @Test
    public void readsTokenVersionAndNotificationState() throws Exception {
        // No token has been saved yet, and the getter is expected to give an empty string rather
        // than null.
        assertEquals("", bridge.getFcmToken());
        PushTokenManager.saveToken(activity, "abc");
        assertEquals("abc", bridge.getFcmToken());
        assertEquals(1, bridge.getVersionCode());

        bridge.showTestNotification();
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // The test notification is the only one posted. Its title is recorded in the diagnostics
        // JSON and read back below as last_testTitle.
        assertEquals(1, shadowOf(nm).size());
        JSONObject diag = new JSONObject(bridge.getNotificationDiagnostics());
        assertEquals(Notifications.CHANNEL_ID, diag.getString("channelId"));
        assertTrue(diag.getBoolean("channelExists"));
        assertEquals("اختبار صوت الإشعار", diag.getString("last_testTitle"));

        bridge.openNotificationSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The settings intent opens this app's channel page, named through EXTRA_CHANNEL_ID.
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(Notifications.CHANNEL_ID, settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void sharedImageIsServedByTheShareProvider() throws Exception {
        // A few arbitrary bytes are enough, because the test only checks that the same bytes come
        // back through the provider.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // The name carries a ../ segment, but the assertion below expects team.png, so the
        // directory part is dropped and .png is appended.
        bridge.shareImage(Base64.encodeToString(png, Base64.DEFAULT), "../team");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.sollarel.app.share/team.png", uri.toString());

        ContentResolver cr = activity.getContentResolver();
        assertEquals("image/png", cr.getType(uri));
        // The type follows the extension: .apk gives the package-archive type even for a file that
        // was never written.
        assertEquals("application/vnd.android.package-archive", cr.getType(Uri.parse("content://com.sollarel.app.share/u.apk")));
        // A query returns OpenableColumns, giving the stored file's display name and its length in
        // bytes.
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("team.png", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(png.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream in = cr.openInputStream(uri)) {
            assertArrayEquals(png, in.readAllBytes());
        }
        // An unknown name must fail with FileNotFoundException, which is the exception
        // ContentResolver callers expect for a missing stream.
        try {
            cr.openInputStream(Uri.parse("content://com.sollarel.app.share/missing.png"));
            fail();
        } catch (FileNotFoundException expected) { }

        // Invalid base64 shows a toast instead of starting a chooser.
        bridge.shareImage("not base64 !", "x");
        assertEquals("مش قادر أجهّز الصورة للمشاركة، جرّب تاني", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedImageGoesToThePicturesAlbum() {
        ContentResolver cr = activity.getContentResolver();
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Robolectric's resolver hands out this stream for the URI the first media-store insert is
        // expected to yield, so the written bytes can be checked.
        shadowOf(cr).registerOutputStream(Uri.parse("content://media/external/images/media/1"), written);

        bridge.saveImage(Base64.encodeToString(new byte[]{7, 8, 9}, Base64.DEFAULT), "split");
        assertEquals("اتحفظت صورة التقسيمة في المعرض ✓", ShadowToast.getTextOfLatestToast());
        ContentValues values = shadowOf(cr).getInsertStatements().get(0).getContentValues();
        // The row places the file in the Dream Sport album under Pictures. Its name is the given
        // prefix plus a stamp of eight digits, a dash and six digits, ending in .png.
        assertEquals("Pictures/Dream Sport", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("split-\\d{8}-\\d{6}\\.png"));
        assertArrayEquals(new byte[]{7, 8, 9}, written.toByteArray());
        // The bytes are written while the row is pending, and a later update sets IS_PENDING to 0
        // so the gallery shows the file.
        assertEquals(0, (int) shadowOf(cr).getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));
    }

    /**
     * Holds the paths the local server has seen, in order. It is static so the server's handler
     * thread and the test share it.
     */
    static final List<String> requested = new ArrayList<>();

    /** Sends the update host's https requests to the local test server. */
    static class LocalHandler extends URLStreamHandler {
        /**
         * Keeps the original URL's path and query (getFile) and replaces scheme, host and port
         * with the local server's, read from the update.port property.
         */
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return new URL("http://127.0.0.1:" + System.getProperty("update.port") + u.getFile()).openConnection();
        }
    }

    @Test
    public void updateIsDownloadedThenInstalledOrItsFailureShown() throws Exception {
        // Port 0 lets the OS pick a free port, which is then published through update.port for
        // LocalHandler.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            requested.add(path);
            // Response size by path: 150000 bytes for /app.apk, 10 for /small.apk, and a 404 for
            // anything else.
            int size = path.equals("/app.apk") ? 150000 : path.equals("/small.apk") ? 10 : -1;
            ex.sendResponseHeaders(size < 0 ? 404 : 200, Math.max(size, 0));
            try (OutputStream os = ex.getResponseBody()) { if (size > 0) os.write(new byte[size]); }
        });
        server.start();
        System.setProperty("update.port", String.valueOf(server.getAddress().getPort()));
        try {
            // The stream handler factory can be set only once per JVM, and a second call throws an
            // Error. Swallowing it keeps the earlier handler when this runs again in the same
            // process.
            URL.setURLStreamHandlerFactory(p -> "https".equals(p) ? new LocalHandler() : null);
        } catch (Error alreadySet) { }
        try {
            // The given URL names another host over http, yet the test expects the first request
            // path to be /app.apk and a download-started toast.
            bridge.downloadUpdate("http://elsewhere.test/evil.apk");
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("بدأ تنزيل التحديث"));
            // The download runs off the main thread, so waitFor idles the main looper until the
            // install intent posted back from it has started.
            Intent install = waitFor(() -> shadowOf(activity).getNextStartedActivity());
            assertEquals("/app.apk", requested.get(0));
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("content://com.sollarel.app.share/dream-sport-update.apk", install.getData().toString());
            try (Cursor c = activity.getContentResolver().query(install.getData(), null, null, null, null)) {
                c.moveToFirst();
                // The provider row's second column holds the stored size, which must match the
                // 150000 bytes served.
                assertEquals(150000, c.getLong(1));
            }

            bridge.downloadUpdate("https://webapp.example/small.apk");
            // A 10-byte body is rejected, and the failure toast gives small file as the reason.
            assertEquals("مش قادر أنزّل التحديث: small file", waitFor(BridgeTest::failure));
            // Clearing toasts stops failure from returning the previous message before the 404 one
            // arrives.
            ShadowToast.reset();
            bridge.downloadUpdate("https://webapp.example/gone.apk");
            assertEquals("مش قادر أنزّل التحديث: HTTP 404", waitFor(BridgeTest::failure));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Returns the latest toast only when it starts with the prefix the error messages share;
     * otherwise it returns null so waitFor keeps polling.
     */
    static String failure() {
        String t = ShadowToast.getTextOfLatestToast();
        return t != null && t.startsWith("مش قادر") ? t : null;
    }

    /**
     * Polls up to 500 times, 20 ms apart (about ten seconds of sleep), and runs pending
     * main-looper tasks before each check. It returns the first non-null value or fails with timed
     * out.
     */
    static <T> T waitFor(java.util.function.Supplier<T> check) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = check.get();
            if (v != null) return v;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
