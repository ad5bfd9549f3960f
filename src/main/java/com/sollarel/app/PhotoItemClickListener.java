/*
 * Item-click handler for the picker's grid. The clicked position indexes the activity's items
 * list, and that URI becomes the activity's result data.
 */
package com.sollarel.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

// Returns the tapped photo to the caller and closes the picker.
public final class PhotoItemClickListener implements AdapterView.OnItemClickListener {
    public final PhotoPickerActivity activity;

    public PhotoItemClickListener(PhotoPickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        Intent intent = new Intent();
        // The position indexes the same list the adapter displays, so grid positions and list
        // indices match.
        intent.setData(activity.items.get(position));
        // The read grant lets the calling activity open the returned content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The result must be set before finish() for it to be delivered.
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
