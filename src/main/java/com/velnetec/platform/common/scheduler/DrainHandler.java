/*
 * Runs posted runnables in batches on the given looper: enqueue appends to a private queue and
 * sends a message only when no drain is in progress. handleMessage then runs queued posts until
 * the queue empties or the time slice is spent, and re-sends itself to continue.
 */
package com.velnetec.platform.common.scheduler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

class DrainHandler extends Handler {

    private final Scheduler scheduler;

    private final PendingPostQueue queue;

    private final int timeSliceMillis;

    private volatile boolean draining;

    DrainHandler(Scheduler scheduler, Looper looper, int timeSliceMillis) {
        super(looper);
        this.scheduler = scheduler;
        this.timeSliceMillis = timeSliceMillis;
        queue = new PendingPostQueue();
    }

    void enqueue(Object token, Runnable runnable, long timeout) {
        PendingPost pendingPost = PendingPost.obtain(token, runnable);
        synchronized (this) {
            queue.enqueue(pendingPost);
            // Only the post that starts a drain gets this delay; posts added while one is pending
            // join that drain.
            if (!draining) {
                draining = true;
                if (!sendMessageDelayed(obtainMessage(), timeout)) {
                    throw new IllegalStateException("can not send handler message");
                }
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        boolean reScheduled = false;
        try {
            long start = SystemClock.uptimeMillis();
            while (true) {
                PendingPost pendingPost = queue.poll();
                if (pendingPost == null) {
                    // Re-polling under enqueue's lock means a post added after the first empty
                    // poll is either taken here or finds draining cleared and sends its own
                    // message.
                    synchronized (this) {
                        pendingPost = queue.poll();
                        if (pendingPost == null) {
                            draining = false;
                            return;
                        }
                    }
                }
                scheduler.runPending(pendingPost);
                long time = SystemClock.uptimeMillis() - start;
                // With a 1000 ms slice, three 400 ms runnables reach 1200 ms, so control returns
                // to the looper and a fresh message continues the drain.
                if (time >= timeSliceMillis) {
                    if (!sendMessage(obtainMessage())) {
                        throw new IllegalStateException("Could not send message");
                    }
                    reScheduled = true;
                    return;
                }
            }
        } finally {
            // If a runnable throws, reScheduled is still false, so draining is cleared and the
            // next enqueue starts a new drain.
            draining = reScheduled;
        }
    }
}
