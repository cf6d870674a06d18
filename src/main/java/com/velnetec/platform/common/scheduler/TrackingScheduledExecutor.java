/*
 * Scheduled executor that remembers which runnable each scheduled task came from, so pending work
 * can be cancelled given only that runnable. decorateTask wraps every task in a TrackedFuture.
 * Runnable-based wrappers enter the pending map when constructed and leave it when cancelled by
 * cancelMatching or after a one-shot run. Each wrapper forwards scheduling, state and results to
 * the executor's own task.
 */
package com.velnetec.platform.common.scheduler;

import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class TrackingScheduledExecutor extends ScheduledThreadPoolExecutor {

    /**
     * Keyed by wrapper identity, since TrackedFuture keeps Object's equals and hashCode; every
     * access locks on the map.
     */
    private final Map<RunnableScheduledFuture<?>, Runnable> pending = new HashMap<>();

    TrackingScheduledExecutor(int corePoolSize) {
        super(corePoolSize);
        // The remove-on-cancel policy is set only on API 21 and later; below that, cancelled tasks
        // stay queued until their delay elapses.
        if (Build.VERSION.SDK_INT >= 21) {
            setRemoveOnCancelPolicy(true);
        }
    }


    @Override
    protected <V> RunnableScheduledFuture<V> decorateTask(Runnable runnable,
                                                          RunnableScheduledFuture<V> task) {
        // The runnable here is the one handed to schedule, such as a DispatchTask from Scheduler.
        return new TrackedFuture<>(runnable, task);
    }

    @Override
    protected <V> RunnableScheduledFuture<V> decorateTask(Callable<V> callable,
                                                          RunnableScheduledFuture<V> task) {
        // Callable tasks are wrapped but not registered, so cancelMatching never finds them.
        return new TrackedFuture<>(callable, task);
    }

    List<Future<?>> cancelMatching(Runnable runnable) {
        List<Future<?>> cancelled = new ArrayList<>();
        synchronized (pending) {
            Iterator<Map.Entry<RunnableScheduledFuture<?>, Runnable>> iterator = pending.entrySet()
                    .iterator();
            while (iterator.hasNext()) {
                Map.Entry<RunnableScheduledFuture<?>, Runnable> entry = iterator.next();
                Runnable scheduled = entry.getValue();
                // Delayed dispatches are matched by the runnable inside the DispatchTask, and the
                // comparison is by identity.
                if (scheduled instanceof Scheduler.DispatchTask) {
                    scheduled = ((Scheduler.DispatchTask) scheduled).runnable;
                }
                if (scheduled == runnable) {
                    // cancel(false) lets a run already in progress finish.
                    entry.getKey().cancel(false);
                    cancelled.add(entry.getKey());
                    // Removing through the iterator keeps the loop valid while the map changes.
                    iterator.remove();
                }
            }
        }
        return cancelled;
    }


    private class TrackedFuture<V> implements RunnableScheduledFuture<V> {

        private final RunnableScheduledFuture<V> delegate;

        @Override
        public int compareTo(Delayed another) {
            // Ordering in the work queue is left to the wrapped task's own comparison.
            return compareDelayed(another);
        }

        TrackedFuture(Runnable runnable, RunnableScheduledFuture<V> delegate) {
            this.delegate = delegate;
            synchronized (pending) {
                // Registering in the constructor makes the task matchable before it is queued.
                pending.put(this, runnable);
            }
        }

        TrackedFuture(Callable<V> callable, RunnableScheduledFuture<V> delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean isPeriodic() {
            return delegate.isPeriodic();
        }

        @Override
        public long getDelay(TimeUnit unit) {
            return delegate.getDelay(unit);
        }

        public int compareDelayed(Delayed other) {
            return delegate.compareTo(other);
        }

        @Override
        public void run() {
            delegate.run();
            // Removed once a one-shot run returns, so finished tasks no longer match; a periodic
            // task is queued again and stays until it is done.
            if (!isPeriodic() || isDone()) {
                synchronized (pending) {
                    pending.remove(this);
                }
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            boolean cancelled = delegate.cancel(mayInterruptIfRunning);
            // The work queue holds this wrapper, which the delegate's own removal does not find.
            if (cancelled && getRemoveOnCancelPolicy()) {
                remove(this);
            }
            return cancelled;
        }

        @Override
        public boolean isCancelled() {
            return delegate.isCancelled();
        }

        @Override
        public boolean isDone() {
            return delegate.isDone();
        }

        @Override
        public V get() throws InterruptedException, ExecutionException {
            return delegate.get();
        }

        @Override
        public V get(long timeout, TimeUnit unit) throws InterruptedException,
                ExecutionException, TimeoutException {
            return delegate.get(timeout, unit);
        }
    }
}
