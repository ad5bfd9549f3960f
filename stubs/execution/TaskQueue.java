/* Stand-in for the push library's task queue: runs tasks one at a time off the caller's thread. */
package execution;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskQueue {
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  public void enqueue(Runnable task) {
    executor.execute(task);
  }
}
