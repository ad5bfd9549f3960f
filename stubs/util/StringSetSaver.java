/* Stand-in for the push library's saved string queue: values, where and how they are stored. */
package util;

import android.content.SharedPreferences;

import java.util.ArrayDeque;

public final class StringSetSaver {
  public final ArrayDeque<String> values = new ArrayDeque<>();
  public final SharedPreferences prefs;
  public final String key;
  public final String separator;

  public StringSetSaver(SharedPreferences prefs, String key, String separator) {
    this.prefs = prefs;
    this.key = key;
    this.separator = separator;
  }
}
