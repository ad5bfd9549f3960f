/*
 * Full-screen image picker that builds its layout in code, scans MediaStore on a background thread
 * for images newest-modified first, and shows them in a three-column grid whose thumbnails are
 * decoded on a four-thread pool and kept in an LruCache. A fallback button opens the system
 * picker, and a picked image's URI goes back to the caller with a read grant before the activity
 * finishes. onDestroy stops the pool so queued decodes don't outlive the screen.
 */
package com.sollarel.app;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoPickerActivity extends Activity {
  public static final int FIRST_INDEX;
  private GridView gridView;
  private TextView statusView;
  final ArrayList<Uri> items = new ArrayList<>();
  final ExecutorService executor = Executors.newFixedThreadPool(4);
  /**
   * Keys join the URI and the target pixel size, so a thumbnail decoded for one size is not reused
   * for another.
   */
  final LruCache<String, android.graphics.Bitmap> cache = new LruCache<>(8 * 1024 * 1024);

  static {
    FIRST_INDEX = 0;
  }

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.parseColor("#071324"));
    int pad = dp(12);
    root.setPadding(pad, pad, pad, pad);

    TextView title = new TextView(this);
    title.setText("اختر صورة اللاعب");
    title.setTextColor(Color.WHITE);
    title.setTextSize(20);
    title.setGravity(Gravity.RIGHT);
    root.addView(title);

    TextView note = new TextView(this);
    note.setText("الصور مرتّبة بالأحدث تعديلًا الأول");
    note.setTextColor(Color.parseColor("#cfe3d6"));
    note.setTextSize(14);
    note.setGravity(Gravity.RIGHT);
    root.addView(note);

    Button fallback = new Button(this);
    fallback.setText("مش لاقي الصورة؟ افتح المعرض / الملفات");
    fallback.setOnClickListener(new PickImageClickListener(this));
    LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(-1, -2);
    fp.topMargin = dp(8);
    fp.bottomMargin = dp(8);
    root.addView(fallback, fp);

    statusView = new TextView(this);
    statusView.setTextColor(Color.WHITE);
    statusView.setGravity(Gravity.CENTER);
    root.addView(statusView);

    gridView = new GridView(this);
    gridView.setNumColumns(3);
    gridView.setHorizontalSpacing(dp(6));
    gridView.setVerticalSpacing(dp(6));
    gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
    // Height 0 with weight 1 lets the grid take the space left under the header views.
    root.addView(gridView, new LinearLayout.LayoutParams(-1, 0, 1));
    setContentView(root);

    statusView.setText("جاري تحميل الصور…");
    // The query runs off the UI thread; its results come back through runOnUiThread.
    new Thread(this::loadImages).start();
  }

  int toPixels(int v) {
    return dp(v);
  }

  /**
   * Rounds dp to pixels by display density, e.g. 12 at density 2.75 gives 33.
   */
  private int dp(int v) {
    return Math.round(v * getResources().getDisplayMetrics().density);
  }

  private void loadImages() {
    ArrayList<Uri> found = new ArrayList<>();
    Uri collection = Build.VERSION.SDK_INT >= 29
      ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
      : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    String[] projection = new String[]{
      MediaStore.Images.Media._ID,
      MediaStore.Images.Media.DATE_MODIFIED,
      MediaStore.Images.Media.DATE_TAKEN
    };
    // DATE_TAKEN is added as a second sort key only from API 30; before that, ties on
    // DATE_MODIFIED are not ordered further.
    String sort = Build.VERSION.SDK_INT >= 30
      ? MediaStore.Images.Media.DATE_MODIFIED + " DESC, " + MediaStore.Images.Media.DATE_TAKEN + " DESC"
      : MediaStore.Images.Media.DATE_MODIFIED + " DESC";

    Cursor c = null;
    try {
      c = getContentResolver().query(collection, projection, null, null, sort);
      if (c != null) {
        int idCol = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
        while (c.moveToNext()) {
          long id = c.getLong(idCol);
          found.add(ContentUris.withAppendedId(collection, id));
        }
      }
    } catch (Exception e) {
      // A failed query shows a toast, yet showImages still runs below with whatever was found,
      // possibly an empty list.
      runOnUiThread(() -> Toast.makeText(this, "تعذر فتح معرض الصور: " + e.getMessage(), Toast.LENGTH_LONG).show());
    } finally {
      if (c != null) c.close();
    }

    runOnUiThread(() -> showImages(found));
  }

  /** Hands a scanned image list to the grid on the UI thread. */
  public void showImages(ArrayList<Uri> found) {
    items.clear();
    items.addAll(found);
    // An empty scan sets no adapter and points the user to the fallback button instead.
    if (items.isEmpty()) {
      statusView.setText("لم يتم العثور على صور. استخدم زر المعرض / الملفات.");
      return;
    }
    statusView.setText("");
    gridView.setAdapter(new PhotoGridAdapter(this));
    gridView.setOnItemClickListener(new PhotoItemClickListener(this));
  }

  private void pickImage() {
    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    i.setType("image/*");
    // Request code 2001 is matched in onActivityResult.
    startActivityForResult(i, 2001);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelling or an empty result keeps the picker open; only a real URI is passed back.
    if (requestCode == 2001 && resultCode == RESULT_OK && data != null && data.getData() != null) {
      Intent result = new Intent();
      result.setData(data.getData());
      // The read grant lets the calling activity open the picked URI.
      result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      setResult(RESULT_OK, result);
      finish();
    }
  }

  @Override
  protected void onDestroy() {
    // shutdownNow drops queued thumbnail jobs and interrupts running ones.
    executor.shutdownNow();
    super.onDestroy();
  }

  /**
   * BaseAdapter over items that gives each cell a 180dp-tall centre-cropped ImageView and fills it
   * asynchronously.
   */
  private class ImageAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public Object getItem(int position) {
      return items.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ImageView imageView;
      // Recycled cells are reused as they are; only new ones get scale type, size and background.
      if (convertView instanceof ImageView) {
        imageView = (ImageView) convertView;
      } else {
        imageView = new ImageView(PhotoPickerActivity.this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        int height = dp(180);
        imageView.setLayoutParams(new GridView.LayoutParams(-1, height));
        imageView.setBackgroundColor(Color.parseColor("#18283b"));
      }
      Uri uri = items.get(position);
      // The tag records which URI the cell now shows, and the old bitmap is cleared at once so a
      // recycled cell never shows the previous photo while loading.
      imageView.setTag(uri);
      imageView.setImageBitmap(null);
      // Cache lookup and decoding run on the pool; the result is set back on the UI thread.
      executor.execute(() -> {
        int target = dp(180);
        String key = uri.toString() + ":" + target;
        android.graphics.Bitmap bitmap = cache.get(key);
        if (bitmap == null) {
          bitmap = decodeBitmap(uri, target, target);
          if (bitmap != null) cache.put(key, bitmap);
        }
        android.graphics.Bitmap finalBitmap = bitmap;
        runOnUiThread(() -> {
          // A cell rebound to another photo in the meantime drops this stale thumbnail.
          if (uri.equals(imageView.getTag())) imageView.setImageBitmap(finalBitmap);
        });
      });
      return imageView;
    }
  }

  /**
   * Two passes: bounds only, to pick a power-of-two sample size, then a real decode cropped to a
   * centred square of side min(maxWidth, maxHeight); any failure, an unreadable stream included,
   * returns null.
   */
  private android.graphics.Bitmap decodeBitmap(Uri uri, int maxWidth, int maxHeight) {
    try {
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      try (InputStream input = getContentResolver().openInputStream(uri)) {
        BitmapFactory.decodeStream(input, null, bounds);
      }
      int sample = 1;
      // Doubles until neither side exceeds twice the target, e.g. 4000x3000 with a 540 target:
      // 4000 and 2000 are over 1080, so sample ends at 4 and the decode is about 1000x750. If
      // bounds fail both sizes are 0 and sample stays 1.
      while ((bounds.outWidth / sample) > maxWidth * 2 || (bounds.outHeight / sample) > maxHeight * 2) {
        sample *= 2;
      }
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = Math.max(1, sample);
      // RGB_565 uses two bytes per pixel and has no alpha channel.
      options.inPreferredConfig = Bitmap.Config.RGB_565;
      try (InputStream input = getContentResolver().openInputStream(uri)) {
        android.graphics.Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
        if (bitmap == null) return null;
        int size = Math.min(maxWidth, maxHeight);
        android.graphics.Bitmap output = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(output);
        // Continuing the example, side is 750, the source square starts at x 125, y 0, and it is
        // scaled into the 540x540 output.
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        android.graphics.Rect source = new android.graphics.Rect(
          (bitmap.getWidth() - side) / 2,
          (bitmap.getHeight() - side) / 2,
          (bitmap.getWidth() - side) / 2 + side,
          (bitmap.getHeight() - side) / 2 + side
        );
        android.graphics.Rect destination = new android.graphics.Rect(0, 0, size, size);
        canvas.drawBitmap(bitmap, source, destination, null);
        // The large decode is recycled once drawn; only the small square is kept.
        bitmap.recycle();
        return output;
      }
    } catch (Throwable ignored) {
      return null;
    }
  }
}
