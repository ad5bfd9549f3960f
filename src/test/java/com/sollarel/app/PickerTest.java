/*
 * Tests PhotoPickerActivity against a fake media-store provider registered under the media
 * authority. The provider's query returns one row per id in Gallery.ids and records the sort order
 * it was given. Each test opens the picker and waits with BridgeTest.waitFor for the background
 * scan. It then reads views by child index under the content root and checks the grid, the
 * thumbnail cache, the status text and the result handed back.
 */
package com.sollarel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    /** The device's media store, holding the images whose ids are given. */
    public static class Gallery extends ContentProvider {
        /**
         * These are static so the provider instance Robolectric creates sees the ids set by open;
         * the list is empty by default.
         */
        static long[] ids = {};
        static String sort;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The sort order is kept so the test can check that the picker asks for newest first.
            Gallery.sort = sort;
            MatrixCursor c = new MatrixCursor(projection);
            // Each row is the id followed by two zeros, filling the three projected columns; the
            // picker builds image URIs such as .../media/3 from the id.
            for (long id : ids) c.addRow(new Object[]{id, 0, 0});
            return c;
        }

        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    PhotoPickerActivity open(long... ids) {
        Gallery.ids = ids;
        // Registering under the media authority routes the picker's MediaStore queries here.
        Robolectric.setupContentProvider(Gallery.class, "media");
        return Robolectric.buildActivity(PhotoPickerActivity.class).setup().get();
    }

    static ViewGroup root(Activity a) {
        // Returns the activity's layout root. Its children by index include the fallback button at
        // 2, the status text at 3 and the grid at 4.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void gridShowsGalleryThumbnailsAndReturnsTheTappedImage() throws Exception {
        PhotoPickerActivity a = open(3, 9);
        GridView grid = (GridView) root(a).getChildAt(4);
        // The adapter is set only after the scan finishes off the UI thread, so the test polls for
        // it.
        BridgeTest.waitFor(grid::getAdapter);
        assertEquals(2, grid.getAdapter().getCount());
        assertTrue(Gallery.sort.startsWith("date_modified DESC"));
        assertEquals(3, grid.getNumColumns());

        Bitmap thumb = Bitmap.createBitmap(4, 4, Bitmap.Config.RGB_565);
        // A cache entry keyed by URI string is set on the cell as it is.
        a.cache.put("content://media/external/images/media/3", thumb);
        ImageView cached = (ImageView) grid.getAdapter().getView(0, null, grid);
        assertSame(thumb, ((BitmapDrawable) cached.getDrawable()).getBitmap());
        // Passing the earlier view recycles it, and the tag then holds the URI string for position
        // 1.
        ImageView cell = (ImageView) grid.getAdapter().getView(1, cached, grid);
        assertEquals("content://media/external/images/media/9", cell.getTag());

        // Tapping returns that URI with RESULT_OK and finishes the activity.
        grid.performItemClick(cell, 1, 1);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(Uri.parse("content://media/external/images/media/9"), shadowOf(a).getResultIntent().getData());
    }

    @Test
    public void emptyGalleryPointsToTheFallbackWhichReturnsItsPick() throws Exception {
        PhotoPickerActivity a = open();
        TextView status = (TextView) root(a).getChildAt(3);
        // With no ids the status text reports that no images were found; the test waits because
        // the scan is asynchronous.
        BridgeTest.waitFor(() -> status.getText().toString().startsWith("لم يتم العثور على صور") ? status : null);

        ((Button) root(a).getChildAt(2)).performClick();
        {
            // The fallback button starts ACTION_GET_CONTENT for a result, and whatever it returns
            // is passed back as the picker's own result.
            Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            Uri chosen = Uri.parse("content://docs/image/1");
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
            assertEquals(chosen, shadowOf(a).getResultIntent().getData());
            assertTrue(a.isFinishing());
        }
    }
}
