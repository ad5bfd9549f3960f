/* Stand-in for the push library's holder of a follow-up action and the queue it goes on. */
package actions;

public final class ActionHolder {
  public final execution.TaskQueue queue;
  public final Runnable action;

  public ActionHolder(execution.TaskQueue queue, Runnable action) {
    this.queue = queue;
    this.action = action;
  }
}
