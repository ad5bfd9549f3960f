/* Stand-in for the collection library's map that the app fills. */
package androidx.collection;

public final class ArrayMap<K, V> extends SimpleArrayMap<K, V> {}
