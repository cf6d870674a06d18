/*
 * Queues each task inside a wrapper that, when the task finishes, hands the next queued task to
 * the delegate. At most one task is with the delegate at a time. active is null only when nothing
 * is running.
 */
package com.velnetec.platform.common.concurrent;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Executes tasks serially, but not necessarily with a dedicated thread.
 * Instead it delegates to another {@link Executor}.
 */
public class SerialExecutor implements Executor {
   private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
   private final Executor delegate;
   private Runnable active;

   public SerialExecutor(Executor delegate) {
      this.delegate = delegate;
   }

   @Override
   public synchronized void execute(final Runnable task) {
      tasks.offer(new Runnable() {
         public void run() {
            try {
               task.run();
            } finally {
               // In finally, so the queue keeps moving even when a task throws.
               scheduleNext();
            }
         }
      });
      // Only starts the chain when idle; otherwise the running wrapper pulls this task when it
      // finishes.
      if (active == null) {
         scheduleNext();
      }
   }

   private synchronized void scheduleNext() {
      if ((active = tasks.poll()) != null) {
         delegate.execute(active);
      }
   }
}
