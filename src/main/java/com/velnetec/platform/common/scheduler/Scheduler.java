/*
 * Process-wide dispatcher: main-thread work goes through a DrainHandler on the main looper, and
 * async work goes through a PriorityDrainer onto a cached thread pool. Other background work is
 * passed to a BackgroundPoster, and delayed work is held by a single-threaded
 * TrackingScheduledExecutor that re-dispatches it when due. Drainers hand each post back through
 * runPending, which runs it and then recycles its node.
 */
package com.velnetec.platform.common.scheduler;

import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.velnetec.edu.mate.util.Lazy;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Scheduler {

    private final static int cpuCount = Runtime.getRuntime().availableProcessors();

    /**
     * At least two threads and at most four: 8 cores give min(7, 4) = 4, while 2 cores give min(1,
     * 4) = 1, which is raised to 2.
     */
    private final static int poolSize = Math.max(2, Math.min(Scheduler.cpuCount - 1, 4));

    private final TrackingScheduledExecutor scheduledExecutor;

    private final ThreadPoolExecutor executor;

    private final DrainHandler mainHandler;

    private final BackgroundPoster backgroundPoster;

    private final PriorityDrainer drainer;

    private static final Lazy<Scheduler> singleton = new Lazy<Scheduler>() {
        @Override
        protected Scheduler create() {
            return new Scheduler();
        }
    };

    private Scheduler() {
        scheduledExecutor = new TrackingScheduledExecutor(1);
        executor = createExecutor(Scheduler.poolSize);
        // Batches of main-thread posts yield back to the looper after 1000 ms.
        mainHandler = new DrainHandler(this, Looper.getMainLooper(), 1000);
        backgroundPoster = new BackgroundPoster(this);
        drainer = new PriorityDrainer(this);
    }

    public static Scheduler getInstance() {
        return singleton.get();
    }

    /**
     * post to UI Main thread without delay
     */
    public void post(Runnable runnable) {
        postDelayed(runnable, 0);
    }


    /**
     * Always queued through the drain handler, even from the main thread, so the runnable never
     * runs inside this call.
     */
    public void postDelayed(Runnable runnable, long delayMillis) {
        mainHandler.enqueue(ThreadMode.UIMain, runnable, delayMillis);
    }

    public void runOnUi(Runnable runnable) {
        dispatchUi(runnable, 0);
    }

    private void dispatchUi(Runnable runnable, long delayMillis) {
        if (delayMillis <= 0 && Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.enqueue(ThreadMode.UIMain, runnable, delayMillis);
        }
    }

    /**
     * dispatch Runnable in BgDefault Mode
     */
    public Future<?> submitBackground(Runnable runnable) {
        return dispatch(ThreadMode.BgDefault, runnable);
    }

    public void removePending(Runnable runnable) {
        scheduledExecutor.cancelMatching(runnable);
        // Unlike cancelPending, this also asks the background poster to remove the runnable under
        // BgDefault.
        backgroundPoster.remove(runnable, ThreadMode.BgDefault);
    }

    /**
     * dispatch Runnable in Async Mode
     */
    public Future<?> submitAsync(Runnable runnable) {
        return dispatch(ThreadMode.Async, runnable);
    }

    /**
     * dispatch Runnable in Async Mode
     */
    public Future<?> submitAsyncDelayed(Runnable runnable, long delayMillis) {
        return dispatchDelayed(ThreadMode.Async, runnable, delayMillis);
    }

    @SafeVarargs
    public final <Params, Progress, Result> void executeTask(
            final AsyncTask<Params, Progress, Result> asyncTask, Params... params) {
        // Runs the task on this scheduler's pool rather than on AsyncTask's default executor.
        asyncTask.executeOnExecutor(executor, params);
    }


    public void cancelPending(Runnable runnable) {
        scheduledExecutor.cancelMatching(runnable);
    }

    private Future<?> dispatch(ThreadMode threadMode, Runnable runnable) {
        // Only Async work yields a Future; other modes go to the background poster and return
        // null.
        if (threadMode == ThreadMode.Async) {
            return drainer.submit(runnable, threadMode);
        } else {
            backgroundPoster.enqueue(runnable, threadMode);
            return null;
        }
    }

    private Future<?> dispatchDelayed(ThreadMode threadMode, Runnable runnable,
                                      long delayMillis) {
        // A zero or negative delay dispatches at once. Otherwise the scheduler thread only
        // re-dispatches by mode when the delay is due, and the returned Future completes once that
        // hand-off returns.
        if (delayMillis > 0) {
            DispatchTask dispatchTask = new DispatchTask(threadMode, runnable);
            return scheduledExecutor.schedule(dispatchTask, delayMillis,
                    TimeUnit.MILLISECONDS);
        } else {
            dispatch(threadMode, runnable);
            return null;
        }
    }

    void runPending(PendingPost pending) {
        pending.run();
        // Recycling happens only after run returns normally, so a throwing runnable leaves its
        // node out of the pool.
        PendingPost.recycle(pending);
    }

    Future<?> submitToPool(Runnable runnable) {
        return executor.submit(runnable);
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public ThreadPoolExecutor createExecutor(final int size) {
        // A SynchronousQueue holds nothing, so each submit goes to an idle thread or creates a new
        // one; threads above the core size exit after 60 s idle.
        return new ThreadPoolExecutor(size, Integer.MAX_VALUE, 60L,
                TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                new ThreadFactory() {
                    private final AtomicInteger threadCount = new AtomicInteger();

                    @Override
                    public Thread newThread(Runnable runnable) {
                        return new Thread(runnable, "Scheduler:" + threadCount.incrementAndGet());
                    }
                }) {
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                // submit wraps work in a Future that stores any exception, so t is null here.
                // Calling get re-throws that exception, which is then logged rather than lost;
                // cancellations are ignored and interrupts restored.
                if (t == null && r instanceof Future && ((Future) r).isDone()) {
                    try {
                        ((Future) r).get();
                    } catch (CancellationException e1) {
                        // Consume and ignore
                    } catch (ExecutionException e1) {
                        Log.e("Scheduler", "thread", e1.getCause());
                    } catch (InterruptedException e1) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
    }

    /**
     * Keeps the caller's runnable reachable, so cancelMatching can compare against it.
     */
    final class DispatchTask implements Runnable {

        final Runnable runnable;

        final ThreadMode mode;

        DispatchTask(ThreadMode threadMode, Runnable runnable) {
            this.runnable = runnable;
            this.mode = threadMode;
        }

        @Override
        public void run() {
            dispatch(mode, runnable);
        }
    }
}
