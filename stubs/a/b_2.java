/* Stand-in for the push library's data map that the app fills. */
package a;

public final class b_2 extends i_2 {}
