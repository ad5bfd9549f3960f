/* Stand-in for the push library's string data map. */
package a;

public class i_2 extends java.util.HashMap<String, String> {}
