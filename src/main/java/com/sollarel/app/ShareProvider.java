/*
 * Content provider over the cache's shared folder: each URI is reduced to a file name there,
 * openFile gives a read-only descriptor, query reports name and size, getType picks a MIME type
 * from the extension, and every write throws. onCreate needs no setup because each path is
 * resolved when a call arrives.
 */
package com.sollarel.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves files saved in the "shared" folder of the app's cache to other apps, read-only.
 */
public class ShareProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String path = uri.getLastPathSegment();
        // Only a .apk ending, in any case, changes the type; every other name, even a JPEG,
        // reports image/png.
        if (path != null && path.toLowerCase().endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        return "image/png";
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        File file = cacheFileFor(uri);
        if (!file.exists()) throw new FileNotFoundException(uri.toString());
        // The requested mode is not checked, so a write request still gets a read-only descriptor.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        File file = cacheFileFor(uri);
        // The projection is ignored and there is always one row with the two openable columns; a
        // missing file still gives a row, with size 0 since File.length returns 0 then.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    // Only the last path segment's file name is used, so requests stay inside cache/shared.
    public final File cacheFileFor(Uri uri) {
        String name = uri.getLastPathSegment();
        // A URI with no path segments falls back to a fixed default name.
        if (name == null) name = "تقسيمة.png";
        name = new File(name).getName();
        return new File(new File(getContext().getCacheDir(), "shared"), name);
    }
}
