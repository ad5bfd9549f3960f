/* Stand-in for the push library's notification part: title and body. */
package com.google.firebase.messaging;

public final class l_2 {
  public final String a;
  public final String b;

  public l_2(n0.c_2 params) {
    this.a = params.get("title");
    this.b = params.get("body");
  }
}
