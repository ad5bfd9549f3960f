/*
 * Runs one of four jobs, picked by the int given at construction, and casts the Object argument to
 * the type that job expects; a mismatched pair throws ClassCastException in run. Job 0 scans the
 * image library off the UI thread and posts the list back. Job 1 saves a queue of strings to
 * preferences, job 2 logs a timeout for a bind request, and any other value enqueues a follow-up
 * ActionTask.
 */
package com.sollarel.app;

import util.StringSetSaver;

import android.content.ContentUris;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.google.firebase.messaging.WithinAppServiceConnection;

import java.util.ArrayList;

public final class MultiTaskRunnable implements Runnable {
    /**
     * Selects the job in run(): 0, 1, 2, or any other value for the default case.
     */
    public final int multiTaskField;

    public final Object multiTaskObject;

    public MultiTaskRunnable(int multiTaskField, Object multiTaskObject) {
        this.multiTaskField = multiTaskField;
        this.multiTaskObject = multiTaskObject;
    }

    @Override
    public final void run() {
        switch(this.multiTaskField) {
            case 0:
                // Collects up to 600 of the newest images, then hands them to the UI thread.
                PhotoPickerActivity photoPickerActivity = (PhotoPickerActivity)this.multiTaskObject;
                ArrayList<Uri> items = new ArrayList<>();
                Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                String[] array = new String[]{"_id", "date_modified", "date_added"};
                // Rows come newest first, so the 600 cap keeps the most recent images.
                // try-with-resources closes the cursor, and query may return null, which leaves
                // the list empty.
                try(Cursor cursor = photoPickerActivity.getContentResolver().query(contentUri, array, null, null, "date_modified DESC, date_added DESC")) {
                    if(cursor != null) {
                        // Only _id is read; the date columns serve only the sort order.
                        int columnIndexOrThrow = cursor.getColumnIndexOrThrow("_id");
                        while(cursor.moveToNext()) {
                            if(items.size() >= 600) {
                                break;
                            }
                            // Appends the row id to the base URI; for example, id 42 gives
                            // EXTERNAL_CONTENT_URI followed by "/42".
                            items.add(ContentUris.withAppendedId(contentUri, cursor.getLong(columnIndexOrThrow)));
                        }
                    }
                } catch (Exception ignored) {
                }
                // Posted even when the list is empty or the scan failed partway, so the UI always
                // receives whatever was collected.
                photoPickerActivity.runOnUiThread(new util.PairedTask(photoPickerActivity, items, 4));
                return;
            case 2:
                WithinAppServiceConnection.BindRequest request = (WithinAppServiceConnection.BindRequest)this.multiTaskObject;
                Log.w("FirebaseMessaging", "Service took too long to process intent: " + request.intent.getAction() + " finishing.");
                request.signal.complete(null);
                return;
            case 1:
                // Writes the queued values to the preferences as one joined string.
                StringSetSaver s = (StringSetSaver)this.multiTaskObject;
                // ArrayDeque is not thread-safe. Holding its monitor while iterating keeps other
                // code that also syncs on it from changing the queue mid-join.
                synchronized(s.values) {
                    SharedPreferences.Editor editor = s.prefs.edit();
                    StringBuilder builder = new StringBuilder();
                    // Every value, including the last, is followed by the separator: values "a"
                    // and "b" with "," store "a,b,". An empty queue stores "".
                    for (String value : s.values) {
                        builder.append(value).append(s.separator);
                    }
                    // commit() writes synchronously on this thread; its success flag is ignored.
                    editor.putString(s.key, builder.toString()).commit();
                    return;
                }
            default:
                // Any other job value wraps the holder in an ActionTask built with 8 and puts it
                // on the holder's queue.
                actions.ActionHolder holder = (actions.ActionHolder)this.multiTaskObject;
                holder.queue.enqueue(new util.ActionTask(8, holder));
        }
    }
}
