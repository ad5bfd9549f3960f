/* Stand-in for the push library's completion signal: runs its action once when completed. */
package tasks;

public final class CompletionSignal {
  private final Runnable onComplete;
  private boolean done;

  public CompletionSignal(Runnable onComplete) {
    this.onComplete = onComplete;
  }

  public synchronized void complete(Object result) {
    if (done) return;
    done = true;
    onComplete.run();
  }
}
