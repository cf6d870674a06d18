package com.velnetec.platform.common.scheduler;

import android.util.Log;

/**
 * Runs queued posts one after another on a single pool thread at a time. The thread waits a second
 * for more posts before it gives the pool back.
 */
final class BackgroundPoster implements Runnable {

    private final PendingPostQueue queue = new PendingPostQueue();
    private final Scheduler scheduler;
    private volatile boolean executorRunning;

    BackgroundPoster(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    void enqueue(Runnable runnable, ThreadMode mode) {
        PendingPost pendingPost = PendingPost.obtain(mode, runnable);
        synchronized (this) {
            queue.enqueue(pendingPost);
            if (!executorRunning) {
                executorRunning = true;
                scheduler.submitToPool(this);
            }
        }
    }

    /**
     * Drops the queued posts of this runnable that have not started.
     */
    void remove(Runnable runnable, ThreadMode mode) {
        PendingPost key = PendingPost.obtain(mode, runnable);
        queue.removeMatching(key);
        PendingPost.recycle(key);
    }

    @Override
    public void run() {
        try {
            while (true) {
                PendingPost pendingPost = queue.pollWithTimeout(1000);
                if (pendingPost == null) {
                    synchronized (this) {
                        // Checked again under the lock, so a post enqueued meanwhile is not left
                        // without a thread.
                        pendingPost = queue.poll();
                        if (pendingPost == null) {
                            executorRunning = false;
                            return;
                        }
                    }
                }
                try {
                    scheduler.runPending(pendingPost);
                } catch (RuntimeException e) {
                    Log.e("Scheduler", "background post failed", e);
                }
            }
        } catch (InterruptedException e) {
            Log.w("Scheduler", Thread.currentThread().getName() + " was interrupted", e);
            executorRunning = false;
        }
    }
}
