/* Stand-in for the collection library's string data map. */
package androidx.collection;

public class SimpleArrayMap<K, V> extends java.util.HashMap<K, V> {}
