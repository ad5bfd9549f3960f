/*
 * Backed by the activity's items list, cache and executor. getView tags each cell with its URI,
 * then either shows a cached bitmap at once or clears the cell and queues a ThumbnailLoadTask,
 * which fills it later only if the tag still matches.
 */
package com.sollarel.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

// Grid of square photo thumbnails; uncached cells load in the background.
public final class PhotoGridAdapter extends BaseAdapter {
    public final PhotoPickerActivity activity;

    public PhotoGridAdapter(PhotoPickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int getCount() {
        return this.activity.items.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.activity.items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The position serves as the id, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        // Reuses a recycled ImageView; only newly created views are sized and styled below.
        ImageView imageView = view instanceof ImageView ? (ImageView)view : new ImageView(this.activity);
        if(!(view instanceof ImageView)) {
            // Three equal columns across the screen width minus toPixels(36) of spacing. For
            // example, 1080 px with 108 px of spacing gives (1080 - 108) / 3 = 324 px square
            // cells.
            int side = (this.activity.getResources().getDisplayMetrics().widthPixels - this.activity.toPixels(36)) / 3;
            imageView.setLayoutParams(new AbsListView.LayoutParams(side, side));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackgroundColor(Color.parseColor("#0E223D"));
        }
        Uri item = this.activity.items.get(position);
        // The tag is set before any loading so the background task can tell whether this view was
        // rebound.
        imageView.setTag(item.toString());
        Bitmap bitmap = this.activity.cache.get(item.toString());
        if(bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        else {
            // Clears a recycled view so it doesn't show another photo while loading. Each uncached
            // bind submits a new task, so fast scrolling can queue several loads of one URI.
            imageView.setImageBitmap(null);
            this.activity.executor.execute(new ThumbnailLoadTask(this, item, imageView, 0));
        }
        return imageView;
    }
}
