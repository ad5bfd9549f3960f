/* Stand-in for the push library's queued follow-up: runs the holder's action. */
package util;

import actions.ActionHolder;

public final class ActionTask implements Runnable {
  private final int code;
  private final ActionHolder holder;

  public ActionTask(int code, ActionHolder holder) {
    this.code = code;
    this.holder = holder;
  }

  @Override
  public final void run() {
    holder.action.run();
  }
}
