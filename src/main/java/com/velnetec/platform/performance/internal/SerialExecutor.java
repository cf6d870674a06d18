/*
 * Runs submitted tasks one after another on a backing executor. Each task is wrapped so that, when
 * it finishes, even by throwing, the next queued task is handed over. active holds the running
 * wrapper, and execute starts the chain only when nothing is running.
 */
package com.velnetec.platform.performance.internal;

import java.util.Deque;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {

  private final Executor executor;
  private final Deque<Runnable> tasks;
  private Runnable active;

  public SerialExecutor(Executor executor, Deque<Runnable> tasks) {
    this.executor = executor;
    this.tasks = tasks;
  }

  @Override public synchronized void execute(final Runnable command) {
    // The result of offer is ignored, so with a full bounded deque the task is dropped.
    tasks.offer(new Runnable() {
      @Override public void run() {
        try {
          command.run();
        } finally {
          scheduleNext();
        }
      }
    });
    if (active == null) scheduleNext();
  }

  private synchronized void scheduleNext() {
    // active becomes null once the queue is empty, which lets the next execute restart the chain.
    if ((active = tasks.poll()) != null) {
      executor.execute(active);
    }
  }
}
