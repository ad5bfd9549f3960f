/*
 * Hosts the web app in a full-screen WebView and connects it to native features. Launch intents
 * and new intents are reduced by tabPathFromIntent to a tab path that is appended to the base URL;
 * when saved state exists, the WebView restores it instead. The page reaches native code through
 * the ImageBridge JavaScript interface, whose share, save and download methods decode data, write
 * files or queue downloads, and post UI work with runOnUiThread. A pending file-chooser request is
 * held in the public filePathCallback and fileChooserParams fields: openFilePicker launches a
 * picker under REQ_FILE, and onActivityResult or a launch failure delivers the result and clears
 * both fields. A first-launch flag in SharedPreferences gates a one-time dialog whose positive
 * button is given the permissions still missing.
 */
package com.sollarel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends Activity {

    /**
     * Base address for every page load; a tab path is appended to it as is, so "/?tab=booking"
     * loads APP_URL + "/?tab=booking".
     */
    private static final String APP_URL = "https://booking-app.example";
    /**
     * SharedPreferences file that holds both the first-launch permission flag and the token that
     * the bridge reads.
     */
    private static final String PREFS = "dream_sport";
    /**
     * Ties the pickers started by openFilePicker to the result handling in onActivityResult.
     */
    private static final int REQ_FILE = 1001;
    /**
     * onRequestPermissionsResult branches on these package-visible codes, and each one gets its
     * own follow-up.
     */
    static final int REQ_IMAGE_PERM = 1002;
    static final int REQ_NOTIF_PERM = 1003;

    public WebView webView;
    /**
     * Pending file-chooser callback. It is given exactly one value, a result or null, and is then
     * set to null, both in onActivityResult and in the failure branch of openFilePicker.
     */
    public ValueCallback<Uri[]> filePathCallback;
    public WebChromeClient.FileChooserParams fileChooserParams;

    // Weak reference to the current activity instance; cleared in onDestroy.
    public static WeakReference<MainActivity> activityRef;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reassigned on every create. onDestroy clears it only while it still points at this
        // instance, so an older instance being destroyed does not wipe a newer one's reference.
        activityRef = new WeakReference<>(this);

        webView = new WebView(this);
        // Starts hidden; made visible again when restoring saved state.
        webView.setVisibility(View.INVISIBLE);
        setContentView(webView);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);

        // Bridge that lets the web page trigger native share/save.
        webView.addJavascriptInterface(new ImageBridge(), "AndroidBridge");
        webView.setWebChromeClient(new FileChooserClient(this));
        webView.setDownloadListener(new DownloadStartListener(this));

        webView.setWebViewClient(new AppWebViewClient(this));

        // On recreation the WebView restores its own history and page. Otherwise the start URL
        // comes from the launch intent, or is the base URL when no known tab is given.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
            webView.setVisibility(View.VISIBLE);
        } else {
            String tabPath = tabPathFromIntent(getIntent());
            webView.loadUrl(tabPath != null ? APP_URL + tabPath : APP_URL);
        }

        // One-time permission prompt on first launch: a dialog explains the
        // notification and image permissions before the system prompts fire.
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // The flag is written before the dialog is shown, so the prompt appears at most once even
        // if the user dismisses it or grants nothing.
        if (!prefs.getBoolean("first_permissions_asked", false)) {
            prefs.edit().putBoolean("first_permissions_asked", true).apply();
            ArrayList<String> toRequest = new ArrayList<>();
            // The notification permission is only requested at runtime on API 33 and above, so
            // older versions skip it.
            if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                toRequest.add(android.Manifest.permission.POST_NOTIFICATIONS);
            }
            if (!hasImagePermission()) {
                // Picks the same permission that hasImagePermission checks for this API level.
                toRequest.add(Build.VERSION.SDK_INT >= 33 ? android.Manifest.permission.READ_MEDIA_IMAGES : android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            // When nothing is missing, no dialog is shown, but the flag is already set.
            if (!toRequest.isEmpty()) {
                final String[] perms = toRequest.toArray(new String[0]);
                new AlertDialog.Builder(this)
                    .setTitle("صلاحيات التطبيق")
                    .setMessage("عشان يوصلك تنبيه لما الحجز يفتح مع أذان الفجر ولما يبقى في تذكير، وعشان تقدر تختار صورتك وصور اللاعبين من موبايلك، التطبيق هيطلب صلاحية الإشعارات وصلاحية الصور. دي مرة واحدة بس، وتقدر تغيّرها أي وقت من إعدادات أندرويد.")
                    .setPositiveButton("تمام، اطلب الصلاحيات", new PermissionRequestListener(this, perms))
                    .setNegativeButton("مش دلوقتي", null)
                    .show();
            }
        }
    }

    // Maps an intent's "open_url"/"url" extra (its "tab" and, for messages,
    // "with" query parameters) or its "open_tab" extra to a "/?tab=..." path.
    // Returns null when no known tab is given.
    public static String tabPathFromIntent(Intent intent) {
        // A null intent yields null, so the base URL is loaded.
        if (intent == null) return null;
        String openUrl = intent.getStringExtra("open_url");
        // "open_url" takes priority, and "url" is read only when it is absent.
        if (openUrl == null) openUrl = intent.getStringExtra("url");
        if (openUrl != null) {
            try {
                Uri u = Uri.parse(openUrl);
                String tab = u.getQueryParameter("tab");
                if ("messages".equals(tab)) {
                    String with = u.getQueryParameter("with");
                    return "/?tab=messages" + (with != null && !with.isEmpty() ? ("&with=" + Uri.encode(with)) : "");
                }
                // Only these tab names are accepted. An unknown tab, or a parse failure swallowed
                // below, falls through to the "open_tab" extra.
                if ("booking".equals(tab) || "split".equals(tab) || "notifications".equals(tab) || "dashboard".equals(tab) || "admin".equals(tab) || "feedback".equals(tab)) {
                    return "/?tab=" + tab;
                }
            } catch (Exception ignore) {}
        }
        String openTab = intent.getStringExtra("open_tab");
        // This list includes "messages", but this path never adds a "with" parameter.
        if ("booking".equals(openTab) || "messages".equals(openTab) || "split".equals(openTab) || "notifications".equals(openTab) || "dashboard".equals(openTab) || "admin".equals(openTab) || "feedback".equals(openTab)) {
            return "/?tab=" + openTab;
        }
        return null;
    }

    public final boolean hasImagePermission() {
        String perm;
        if (Build.VERSION.SDK_INT >= 33) {
            perm = android.Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            perm = android.Manifest.permission.READ_EXTERNAL_STORAGE;
        }
        // A full grant of the permission for this API level is enough; for example, on API 33
        // READ_MEDIA_IMAGES alone returns true.
        if (checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) return true;
        // Android 14+ partial ("selected photos") access also counts.
        if (Build.VERSION.SDK_INT >= 34
                && checkSelfPermission(android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    // Strips backslashes and single quotes before handing the text to the UI thread task.
    public final void evaluateScript(String script) {
        // A null or empty script, or a missing WebView, is ignored without any work.
        if (script != null && !script.isEmpty() && webView != null) {
            String safeScript = script.replace("\\", "").replace("'", "");
            runOnUiThread(new MainActivityTask(this, safeScript, 0));
        }
    }

    // Opens an image picker for the pending file chooser: the in-app picker
    // when image access is granted, else the WebView's chooser intent or a
    // plain GET_CONTENT image picker.
    public final void openFilePicker() {
        // The in-app picker is tried first. If it fails to start, the code falls through to the
        // system pickers.
        if (hasImagePermission()) {
            try {
                startActivityForResult(new Intent(this, PhotoPickerActivity.class), REQ_FILE);
                return;
            } catch (Exception ignored) { }
        }
        Intent picker = null;
        // createIntent can throw, and fileChooserParams can be null; both cases lead to the
        // generic image picker below.
        try { picker = fileChooserParams != null ? fileChooserParams.createIntent() : null; } catch (Exception ignored) { }
        if (picker == null) {
            picker = new Intent(Intent.ACTION_GET_CONTENT);
            picker.addCategory(Intent.CATEGORY_OPENABLE);
            picker.setType("image/*");
        }
        picker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(picker, REQ_FILE);
        } catch (Exception e) {
            if (filePathCallback != null) filePathCallback.onReceiveValue(null);
            filePathCallback = null;
            fileChooserParams = null;
            Toast.makeText(this, "مش قادر أفتح اختيار الصور، جرّب تاني", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, or no pending callback, leave this method with nothing to do.
        if (requestCode == REQ_FILE && filePathCallback != null) {
            // parseResult gives null on cancel, and that null is still passed on so the chooser
            // request completes.
            Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            filePathCallback.onReceiveValue(result);
            filePathCallback = null;
            fileChooserParams = null;
        }
    }

    @Override
    public final void onBackPressed() {
        // Back first walks the WebView history, and only leaves the activity when that history has
        // no earlier page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_NOTIF_PERM) {
            boolean denied = false;
            // A single denied entry among the results is enough to show the message that points to
            // the settings.
            for (int r : grantResults) if (r != PackageManager.PERMISSION_GRANTED) denied = true;
            Toast.makeText(this, denied
                ? "تمام، تقدر تفعّل الإشعارات والصور أي وقت من إعدادات التطبيق في أندرويد، والإشعارات هتوصلك جوه التطبيق"
                : "تمام، الصلاحيات اتفعّلت ✓", Toast.LENGTH_LONG).show();
        } else if (requestCode == REQ_IMAGE_PERM) {
            // Warns when gallery access was denied, then opens the picker anyway.
            if (filePathCallback != null) {
                // Only the first result is checked; an empty array counts as denied.
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (!granted) {
                    Toast.makeText(this, "من غير صلاحية الصور التطبيق مش هيقدر يوصل لصورك. فعّل «الصور» من إعدادات التطبيق، أو اختر الصورة من الشاشة اللي هتفتح دلوقتي", Toast.LENGTH_LONG).show();
                }
                // The picker opens whether or not access was granted. openFilePicker then chooses
                // the system picker if the image permission is still missing.
                openFilePicker();
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, so a recreated activity returns to the same page.
        webView.saveState(outState);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see it instead of the launch intent.
        setIntent(intent);
        String tabPath = tabPathFromIntent(intent);
        // An intent without a known tab leaves the current page untouched.
        if (webView != null && tabPath != null) webView.loadUrl(APP_URL + tabPath);
    }

    @Override
    public final void onDestroy() {
        if (activityRef != null && activityRef.get() == this) activityRef = null;
        super.onDestroy();
    }

    /** Native bridge exposed to the web page (JS: window.AndroidBridge.*). */
    public class ImageBridge {

        public final MainActivity activity = MainActivity.this, mainActivity = activity;

        /** Stored FCM token, or an empty string when none is saved. */
        @JavascriptInterface
        public String getFcmToken() {
            // An empty string is returned when no token has been saved.
            return getSharedPreferences(PREFS, MODE_PRIVATE).getString("fcm_token", "");
        }

        /** Current app version code, or 0 when it cannot be read. */
        @JavascriptInterface
        public int getVersionCode() {
            try {
                // Any failure in the lookup yields 0 rather than an exception in JavaScript.
                return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (Exception e) { return 0; }
        }

        /**
         * Returns Notifications.diagnostics(context) as a string, looked up
         * reflectively; "{}" when the call fails or returns null.
         */
        @JavascriptInterface
        public String getNotificationDiagnostics() {
            try {
                // Looks up a public static method that takes a Context. A missing method or a
                // failure inside it lands in the catch and gives "{}".
                java.lang.reflect.Method m = Notifications.class.getMethod("diagnostics", Context.class);
                Object out = m.invoke(null, MainActivity.this);
                return out == null ? "{}" : String.valueOf(out);
            } catch (Exception e) {
                return "{}";
            }
        }

        /** Shows a test notification from the UI thread. */
        @JavascriptInterface
        public void showTestNotification() {
            // Bridge methods are called off the main thread, so UI work is posted with
            // runOnUiThread.
            runOnUiThread(new ShowTestNotificationTask(this));
        }

        /** Opens the system notification settings for this app on the UI thread. */
        @JavascriptInterface
        public void openNotificationSettings() {
            runOnUiThread(new OpenNotificationSettingsTask(this));
        }

        /** Writes a base64 PNG to the cache and opens the system share sheet for it. */
        @JavascriptInterface
        public void shareImage(String dataUrl, String fileName) {
            try {
                // Decode errors and file-write failures both go to the catch, which shows a
                // failure message.
                byte[] bytes = Base64.decode(dataUrl, Base64.DEFAULT);
                String name = ensurePngName(fileName);
                // Files go under cache/shared with a name that ensurePngName has cut to its last
                // path part; a file with the same name is overwritten.
                File dir = new File(getCacheDir(), "shared");
                if (!dir.exists()) dir.mkdirs();
                File out = new File(dir, name);
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    fos.write(bytes);
                }

                // The content URI carries the encoded file name under a fixed authority; apps that
                // receive it read it through the read-permission grant.
                Uri uri = Uri.parse("content://com.sollarel.app.share/" + Uri.encode(name));
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/png");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.putExtra(Intent.EXTRA_TEXT, "دريم سبورت");
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                final Intent chooser = Intent.createChooser(share, "شارك صورة التقسيمة");
                // The grant flag is set on both the inner share intent and the chooser wrapping
                // it.
                chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The launch call lands on the UI thread.
                runOnUiThread(new StartActivityTask(this, chooser));
            } catch (Exception e) {
                showMessage(MainActivity.this, "مش قادر أجهّز الصورة للمشاركة، جرّب تاني");
            }
        }

        /** Hands the update URL to the download flow on the UI thread. */
        @JavascriptInterface
        public void downloadUpdate(String urlStr) {
            runOnUiThread(new UpdateDownloadRunnable(this, urlStr));
        }

        /** Writes the base64 PNG into the public Pictures/Dream Sport album. */
        @JavascriptInterface
        public void saveImage(String dataUrl, String fileName) {
            try {
                byte[] bytes = Base64.decode(dataUrl, Base64.DEFAULT);
                // The timestamp makes saves made in different seconds get different names.
                String safe = buildImageFileName(MainActivity.this, fileName);
                savePngImage(MainActivity.this, bytes, safe);
                showMessage(MainActivity.this, "اتحفظت صورة التقسيمة في المعرض ✓");
            } catch (Exception e) {
                showMessage(MainActivity.this, "مش قادر أحفظ الصورة، جرّب تاني");
            }
        }
    }

    /** Reduces a file name to its last path part and makes it end in ".png". */
    public static String ensurePngName(String fileName) {
        String name = (fileName != null && !fileName.trim().isEmpty()) ? new File(fileName.trim()).getName() : "تقسيمة-دريم-سبورت.png";
        if (!name.toLowerCase(Locale.US).endsWith(".png")) name = name + ".png";
        return name;
    }

    /** Saves PNG bytes using the path that matches the Android version. */
    public static void savePngImage(MainActivity context, byte[] bytes, String safe) throws Exception {
        // On API 29 and above the image is inserted into MediaStore as pending, written, and then
        // marked not pending, so other apps only see it once the bytes are complete.
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, safe);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Dream Sport");
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
            ContentResolver resolver = context.getContentResolver();
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // A null insert result is turned into an exception, so the caller shows the failure
            // message.
            if (uri == null) throw new Exception("insert failed");
            try (OutputStream os = resolver.openOutputStream(uri)) {
                if (os == null) throw new Exception("no stream");
                os.write(bytes);
            } catch (Exception e) {
                // When the write fails, the half-made entry is deleted before the error is
                // rethrown.
                resolver.delete(uri, null, null);
                throw e;
            }
            // Clearing first means the update changes only IS_PENDING.
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
        } else {
            // Android 6 to 9 need the write permission for the public Pictures folder; once it
            // is granted, the user's next save goes through.
            final String write = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (Build.VERSION.SDK_INT >= 23 && context.checkSelfPermission(write) != PackageManager.PERMISSION_GRANTED) {
                // The permission request is posted to the UI thread. The exception right after it
                // makes this save fail and show the failure message.
                context.runOnUiThread(() -> context.requestPermissions(new String[]{write}, 1004));
                throw new Exception("no write permission");
            }
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Dream Sport");
            // The album folder is created on first use.
            if (!dir.exists()) dir.mkdirs();
            File out = new File(dir, safe);
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(bytes);
            }
            // The scan registers the new file so gallery apps list it.
            MediaScannerConnection.scanFile(context, new String[]{out.getAbsolutePath()}, new String[]{"image/png"}, null);
        }
    }

    /** Formats a save-image filename with a timestamp. */
    public static String buildImageFileName(MainActivity context, String fileName) {
        // Example: "team" becomes "team.png" through ensurePngName. Removing the last four
        // characters leaves "team", and the result is "team-" + stamp + ".png". The stamp has the
        // form yyyyMMdd-HHmmss.
        String safe = ensurePngName(fileName);
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        return safe.substring(0, safe.length() - 4) + "-" + stamp + ".png";
    }

    /** Shows a status message from the UI thread. */
    public static void showMessage(MainActivity activity, String message) {
        activity.runOnUiThread(new MainActivityTask(activity, message, 2));
    }

    /**
     * Queues a download with DownloadManager, stamping APK file names with the
     * current time; falls back to opening the URL in another app.
     */
    public static void startDownload(MainActivity activity, String url, String userAgent, String contentDisposition, String mimeType) {
        // The name is guessed from the URL, the Content-Disposition header and the MIME type. When
        // nothing comes back, a fixed APK name is used.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        if (fileName == null || fileName.isEmpty()) fileName = "dream-sport.apk";
        // The check ignores case. For example, "app.apk" becomes "app-" + stamp + ".apk", so
        // repeated downloads do not reuse one name.
        if (fileName.toLowerCase(Locale.US).endsWith(".apk")) {
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
            fileName = fileName.substring(0, fileName.length() - 4) + "-" + stamp + ".apk";
        }
        try {
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setMimeType(mimeType);
            // The WebView's cookies and user agent are forwarded, so the server sees the same
            // session that the page had.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) req.addRequestHeader("Cookie", cookies);
            if (userAgent != null) req.addRequestHeader("User-Agent", userAgent);
            req.setTitle(fileName);
            req.setDescription("بينزّل تحديث تطبيق دريم سبورت");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file is saved in the public Downloads folder under the stamped name, and the
            // system notification stays visible after completion.
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            req.setAllowedOverMetered(true);
            req.setAllowedOverRoaming(true);
            // enqueue hands the transfer to the system service. The toast only confirms that the
            // download was queued.
            DownloadManager dm = (DownloadManager) activity.getSystemService(DOWNLOAD_SERVICE);
            dm.enqueue(req);
            Toast.makeText(activity, "بدأ تنزيل التطبيق، تابع الإشعار فوق ولما يخلص دوس عليه عشان تثبّته", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            try {
                // Native downloader can't take over this URL — open it
                // elsewhere instead so the user still gets the file.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ignored) {
                Toast.makeText(activity, "مش قادر أنزّل الملف، افتح رابط التطبيق في المتصفح ونزّله من هناك", Toast.LENGTH_LONG).show();
            }
        }
    }
}
