/*
 * Runs flux work on one Handler's thread: actions fanned out to their observing stores, plain
 * store events, callback requests and result requests. Callers on other threads wrap the work in a
 * pooled Task and append it to a shared queue under the dispatcher's lock. drain then snapshots
 * the whole queue and posts one Runnable that runs that batch and calls drain again, so only one
 * batch is outstanding while dispatching is true. A non-negative timeout makes the caller block in
 * awaitTask until runTasks marks the task done, while callers already on the handler thread run
 * the work inline.
 */
package com.gardatia.emm.framework.flux;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.util.Pools;
import android.util.Log;

import com.velnetec.platform.common.util.ObjectUtils;
import com.velnetec.platform.log.ZLog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

class ActionDispatcher {

    /**
     * Holds up to 20 spare Task objects; a task goes back into the pool only through Task.recycle,
     * after its fields are cleared.
     */
    private final Pools.SynchronizedPool<Task> taskPool = new Pools.SynchronizedPool<>(20);
    /**
     * Pending tasks, guarded by this dispatcher's monitor; drain empties it in one step.
     */
    private final ArrayDeque<Task> queue = new ArrayDeque<>();
    private final Handler handler;

    private final Flux flux;
    /**
     * True from the moment drain posts a batch until a later drain finds the queue empty; while it
     * is true, new tasks wait in the queue for the batch's trailing drain call instead of posting
     * another Runnable.
     */
    private boolean dispatching;

    ActionDispatcher(Flux flux, Handler handler) {
        this.handler = handler;
        this.flux = flux;
    }

    /**
     * Queues a fan-out of action to its observers. With timeout >= 0 the caller works on a copy,
     * so errors recorded by putError stay with this call's copy, and gets that copy back once it
     * has run, or null if the wait runs out; with a negative timeout the shared action itself is
     * queued and null is returned at once.
     */
    StoreAction post(StoreAction action, final Object params, final long timeout) {
        Task task;
        if (timeout >= 0) {
            action = action.copy();
            // On the handler thread a blocking wait would stall the very thread that has to run
            // the task, so the observers are notified inline instead.
            if (Looper.myLooper() == handler.getLooper()) {
                notifyActions(action, params);
                return action;
            }
        }
        synchronized (this) {
            task = taskPool.acquire();
            if (task == null) {
                task = new Task();
            }
            task.init(action, params, timeout);
            queue.offer(task);
            // Only an enqueue into an idle dispatcher starts a drain; tasks added while a batch is
            // pending are picked up by that batch's trailing drain.
            if (!dispatching) {
                drain();
            }
        }

        if (timeout >= 0) {
            if (awaitTask(task, timeout)) {
                return action;
            } else {
                ZLog.d("flux", "wait timeout:" + task);
                return null;
            }
        }

        return null;
    }

    /**
     * Delivers params to a single store through handleRequest in mode 0 with no callback. Returns
     * true when it did not wait (negative timeout) or the task finished in time, and false when
     * the wait ran out.
     */
    boolean sendEvent(final FluxStore store, final Object params, final long timeout) {
        if (store == null) {
            throw new IllegalArgumentException("store is null");
        }
        Task task;
        // Same inline shortcut as post: on the handler thread the store is called directly rather
        // than queued and awaited.
        if (timeout >= 0 && handler.getLooper() == Looper.myLooper()) {
            invokeStore(store, params);
            return true;
        } else {
            synchronized (this) {
                task = taskPool.acquire();
                if (task == null) {
                    task = new Task();
                }
                task.initStore(store, params, timeout);
                queue.offer(task);
                if (!dispatching) {
                    drain();
                }
            }
        }
        return !(timeout >= 0) || awaitTask(task, timeout);
    }

    /**
     * Queues a mode 0 request whose replies go through a CallbackWrapper around callback and
     * signal; the caller never waits, and even on the handler thread the request is queued rather
     * than run inline.
     */
    void postCallback(final FluxStore store, final Callback callback,
                      final CancelToken signal, final Object params) {
        if (store == null) {
            throw new IllegalArgumentException("store is null");
        }
        synchronized (this) {
            Task task = taskPool.acquire();
            if (task == null) {
                task = new Task();
            }
            task.initCallback(store, params, callback, signal);
            queue.offer(task);
            if (!dispatching) {
                drain();
            }
        }
    }

    /**
     * Runs the store in mode 1 and returns what it left in its local callback, throwing
     * TimeoutException when the wait ends first.
     */
    Object sendForResult(final FluxStore store, final Object params, final long timeout) throws TimeoutException {
        if (store == null) {
            throw new IllegalArgumentException("store is null");
        }
        Task task;
        if (timeout >= 0 && handler.getLooper() == Looper.myLooper()) {
            Log.w("flux", "may be you shouldn't use handleEvent, invoke directly");
            return invokeForResult(store, params);
        } else {
            synchronized (this) {
                task = taskPool.acquire();
                if (task == null) {
                    task = new Task();
                }
                task.initForResult(store, params, timeout);
                // A LifeCycle store's task goes to the head of the queue, so it runs ahead of
                // every task already waiting for the next batch.
                if (store instanceof LifeCycle) {
                    queue.offerFirst(task);
                } else {
                    queue.offer(task);
                }
                if (!dispatching) {
                    drain();
                }
            }
        }

        if (!awaitTask(task, timeout)) {
            throw new TimeoutException();
        }
        return task.result;
    }

    /**
     * Blocks on the task's own monitor until runTasks sets done. For timeout > 0 the wait has a
     * deadline: timeout 500 at uptime 10000 gives end 10500, and a wake at 10300 waits another 200
     * ms before giving up with false. A timeout of 0 waits without limit, and a negative one
     * returns true at once. An interrupt is printed and the loop goes on waiting.
     */
    private boolean awaitTask(final Task task, final long timeout) {
        synchronized (task) {
            if (timeout > 0) {
                final long end = SystemClock.uptimeMillis() + timeout;
                while (!task.done) {
                    long wait = end - SystemClock.uptimeMillis();
                    if (wait <= 0) {
                        return false;
                    } else {
                        try {
                            task.wait(wait);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (timeout == 0) {
                // no time limit: wait until the task is done
                while (!task.done) {
                    try {
                        task.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return true;
    }

    /**
     * Re-entered under the same monitor when called from the enqueue methods; the lock covers only
     * the snapshot, so the tasks run outside it and other threads can keep enqueuing meanwhile.
     */
    private void drain() {
        final Task[] tasks;
        synchronized (this) {
            dispatching = !queue.isEmpty();
            if (!dispatching) {
                return;
            } else {
                // Copying and then clearing hands this batch to the Runnable alone; tasks added
                // afterwards land in the next batch.
                tasks = queue.toArray(new Task[queue.size()]);
                queue.clear();
            }
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ActionDispatcher.this.runTasks(tasks);
                // Draining again after each batch keeps the loop going until a pass sees an empty
                // queue and clears dispatching.
                ActionDispatcher.this.drain();
            }
        };
        handler.post(runnable);
    }

    /**
     * Chooses each task's kind by the first field that is set: forResult, then action, then
     * callback, and otherwise a plain store event.
     */
    private void runTasks(Task[] tasks) {
        for (final Task task : tasks) {
            try {
                if (task.forResult) {
                    task.result = invokeForResult(task.store, task.params);
                } else if (task.action != null) {
                    notifyActions(task.action, task.params);
                } else if (task.callback != null) {
                    invokeCallback(task.store, task.callback, task.signal, task.params);
                } else {
                    invokeStore(task.store, task.params);
                }
            } finally {
                // A task with a non-negative timeout may have a caller blocked in awaitTask, so it
                // is marked done and that caller woken instead of being recycled; being in
                // finally, this also happens when the branch above throws.
                if (task.timeout >= 0) {
                    synchronized (task) {
                        task.done = true;
                        task.notify();
                    }
                } else {
                    // No caller waits on a task with a negative timeout, so it goes straight back
                    // to the pool.
                    task.recycle();
                }
            }
        }
    }

    /**
     * Calls the store in mode 0 without a callback. A throwable is printed rather than propagated,
     * so the rest of the batch still runs, and a call slower than Flux.TIMEOUT_MS is logged as a
     * warning.
     */
    private void invokeStore(final FluxStore store, final Object params) {
        final long start = SystemClock.elapsedRealtime();
        try {
            store.handleRequest(null, params, 0);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        final long used = SystemClock.elapsedRealtime() - start;
        if (used > Flux.TIMEOUT_MS) {
            ZLog.warn("flux", "postStore anr:" + used);
        }
    }

    /**
     * Like invokeStore, but passes a CallbackWrapper so the store can reply through callback and
     * see cancellation through signal.
     */
    private void invokeCallback(final FluxStore store, final Callback callback,
                                final CancelToken signal, final Object params) {
        final long start = SystemClock.elapsedRealtime();
        try {
            store.handleRequest(new CallbackWrapper(callback, signal), params, 0);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        final long used = SystemClock.elapsedRealtime() - start;
        if (used > Flux.TIMEOUT_MS) {
            ZLog.warn("flux", "handleCallback anr:" + used);
        }
    }

    /**
     * Calls the store in mode 1 with a local callback. The result is whatever the store left in
     * callback.state before handleRequest returned, or null if it threw.
     */
    private Object invokeForResult(final FluxStore store, final Object params) {
        final long start = SystemClock.elapsedRealtime();
        Object result = null;
        try {
            final LocalRemoteCallback callback = new LocalRemoteCallback();
            store.handleRequest(new CallbackWrapper(callback, null), params, 1);
            result = callback.state;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        final long used = SystemClock.elapsedRealtime() - start;
        if (used > Flux.TIMEOUT_MS) {
            ZLog.warn("flux", "postStoreForResult anr:" + used);
        }
        return result;
    }

    /**
     * Collects the stores still attached to the action, skipping refs whose observer is gone or
     * that are marked removed. It lets ActionNotifier see that list before any update, then calls
     * update on each store in order. A store that throws has its error stored on the action and
     * does not stop the stores after it.
     */
    private void notifyActions(final StoreAction<?> action, final Object params) {
        final List<StoreAction.ObserverRef> list = action.liveObservers();
        if (list == null || list.isEmpty()) {
            return;
        }
        final List<FluxStore> stores = new ArrayList<>(list.size());
        for (StoreAction.ObserverRef ref : list) {
            final FluxStore fluxStore = ref.getObserver();
            if (fluxStore != null && !ref.removed) {
                stores.add(fluxStore);
            }
        }

        ActionNotifier.beforeDispatch(flux, stores, action);

        for (FluxStore store : stores) {
            final long start = SystemClock.elapsedRealtime();
            ZLog.info("flux", "postAction:" + action + "\t" + store.getClass().getSimpleName() + "\t" + ObjectUtils.abbreviate(params));
            try {
                store.update(action, params);
            } catch (Throwable e) {
                action.putError(store, e);
                e.printStackTrace();
            }
            final long used = SystemClock.elapsedRealtime() - start;
            if (used > Flux.TIMEOUT_MS) {
                ZLog.warn("flux", "postAction anr:" + used);
            }
        }
    }

    /**
     * One unit of queued work. The init method that filled it decides how runTasks handles it, and
     * done together with the task's own monitor links runTasks to a waiting caller.
     */
    private class Task {
        StoreAction<?> action;
        FluxStore store;
        Object params;
        long timeout;
        boolean forResult;
        Callback callback;
        CancelToken signal;
        Object result;
        boolean done;

        /**
         * Each init sets only its own fields and relies on a fresh or recycled task having the
         * rest null or false.
         */
        void init(StoreAction<?> action, Object params, long timeout) {
            this.action = action;
            this.params = params;
            this.timeout = timeout;
        }

        void initStore(FluxStore store, Object params, long timeout) {
            this.store = store;
            this.params = params;
            this.timeout = timeout;
        }

        void initForResult(FluxStore store, Object params, long timeout) {
            this.store = store;
            this.params = params;
            this.timeout = timeout;
            this.forResult = true;
        }

        void initCallback(final FluxStore store, final Object params, Callback callback, CancelToken signal) {
            this.store = store;
            this.params = params;
            this.callback = callback;
            this.signal = signal;
        }

        /**
         * Resets every field, including timeout back to -1, before handing the task to taskPool
         * for reuse.
         */
        void recycle() {
            action = null;
            store = null;
            params = null;
            timeout = -1;
            forResult = false;
            callback = null;
            signal = null;
            result = null;
            done = false;
            taskPool.release(this);
        }

        /**
         * Printed in the wait-timeout log; callback and signal show only whether they are present.
         */
        @Override
        public String toString() {
            return "{ action:" +
                    action +
                    "\tstore:" +
                    store +
                    "\tparams" +
                    params + "" +
                    "\ttimeout:" + timeout +
                    "\tforResult:" + forResult +
                    "\tcallback:" + (callback != null) +
                    "\tsignal:" + (signal != null) +
                    " }";
        }
    }
}
