/*
 * On click, asks the system for any openable image via ACTION_GET_CONTENT from the picker
 * activity. The chosen result comes back to that activity under request code 2001.
 */
package com.sollarel.app;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

// Opens the system picker for an image.
public final class PickImageClickListener implements android.view.View.OnClickListener {
    public final PhotoPickerActivity activity;

    public PickImageClickListener(PhotoPickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // The activity's onActivityResult must match request code 2001. If no app can handle
            // GET_CONTENT the exception is caught and a toast is shown instead.
            activity.startActivityForResult(intent, 2001);
        } catch (Exception e) {
            Toast.makeText(activity, "مش قادر أفتح المعرض، جرّب تاني", Toast.LENGTH_LONG).show();
        }
    }
}
