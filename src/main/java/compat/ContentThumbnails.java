package compat;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Size;

import java.io.IOException;

/** The platform's thumbnail loader (API 29 and later), as ThumbnailLoadTask calls it. */
public final class ContentThumbnails {
  private ContentThumbnails() {}

  public static Bitmap loadThumbnail(ContentResolver resolver, Uri uri, Size size) throws IOException {
    return resolver.loadThumbnail(uri, size, null);
  }
}
