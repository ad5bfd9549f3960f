/*
 * Runs one of three modes chosen by task. Mode 0 loads a thumbnail in the background, caches it
 * and posts a mode 1 task to the UI thread. Mode 1 applies that bitmap only if the ImageView's tag
 * still matches, and any other value passes an Intent to handleIntent and then always signals
 * completion. The fields hold different types per mode, so callers must pass the types that mode
 * casts to.
 */
package com.sollarel.app;

import compat.ContentThumbnails;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Size;
import android.widget.ImageView;

import tasks.CompletionSignal;

public final class ThumbnailLoadTask implements Runnable {
    /**
     * Holds the adapter in mode 0, the loaded Bitmap in mode 1, and the handleIntent target in the
     * default mode.
     */
    public final Object bitmap;

    public final Parcelable uri;
    public final Object view;

    public final int task;

    public ThumbnailLoadTask(Object bitmap, Parcelable uri, Object view, int task) {
        this.task = task;
        this.bitmap = bitmap;
        this.uri = uri;
        this.view = view;
    }

    /**
     * Builds the mode 1 task that mode 0 posts to the UI thread.
     */
    public ThumbnailLoadTask(Uri imageUri, ImageView imageView, Bitmap bitmap) {
        task = 1;
        this.uri = imageUri;
        this.view = imageView;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        switch (this.task) {
            default:
                Intent intent = (Intent) this.uri;
                CompletionSignal signal = (CompletionSignal) this.view;
                com.google.firebase.messaging.EnhancedIntentService service = (com.google.firebase.messaging.EnhancedIntentService) this.bitmap;
                try {
                    // The finally block runs complete(null) whether handleIntent returns or
                    // throws, so anything waiting on the signal is released; an exception still
                    // propagates.
                    service.handleIntent(intent);
                    return;
                } finally {
                    signal.complete(null);
                }
            case 1:
                // Only set the bitmap if the view still shows the same image.
                String tag = ((Uri) this.uri).toString();
                ImageView imageView = (ImageView) this.view;
                // Grid cells are recycled. If a view tagged for URI A was rebound to URI B before
                // A's thumbnail arrived, the tags differ and the stale bitmap is dropped.
                if (tag.equals(imageView.getTag())) {
                    imageView.setImageBitmap((Bitmap) this.bitmap);
                    return;
                }
                return;
            case 0:
                PhotoGridAdapter adapter = (PhotoGridAdapter) this.bitmap;
                Uri imageUri = (Uri) this.uri;
                PhotoPickerActivity activity = adapter.activity;
                Bitmap b = null;
                try {
                    // API 29 and later use loadThumbnail at 360x360. Older releases use the legacy
                    // thumbnail lookup with MINI_KIND, using the id parsed from the URI's
                    // last segment.
                    if (Build.VERSION.SDK_INT >= 29) {
                        b = ContentThumbnails.loadThumbnail(activity.getContentResolver(), imageUri, new Size(360, 360));
                    } else {
                        long id = ContentUris.parseId(imageUri);
                        b = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                    }
                } catch (Exception ignored) {
                }
                // Any failure leaves b null, so nothing is cached or posted and the cell stays
                // blank.
                if (b != null) {
                    // The bitmap is cached under the URI string, the same key getView looks up,
                    // before the UI post, so later binds hit the cache.
                    activity.cache.put(imageUri.toString(), b);
                    activity.runOnUiThread(new ThumbnailLoadTask(imageUri, (ImageView) this.view, b));
                    return;
                }
                return;
        }
    }
}
