/*
 * Runs async work on Scheduler's pool at background priority: each submit queues one post and
 * submits this drainer once, and each run takes the queue head. Runs therefore take posts in FIFO
 * order rather than their own post. The returned Future tracks that pool run, and the thread's
 * former priority is restored afterwards.
 */
package com.velnetec.platform.common.scheduler;

import android.os.Process;

import java.util.concurrent.Future;

class PriorityDrainer implements Runnable {

    private final Scheduler scheduler;

    private final PendingPostQueue queue;

    PriorityDrainer(Scheduler scheduler) {
        this.scheduler = scheduler;
        queue = new PendingPostQueue();
    }

    Future<?> submit(Runnable runnable, Object token) {
        PendingPost pendingPost = PendingPost.obtain(token, runnable);
        queue.enqueue(pendingPost);
        return scheduler.submitToPool(this);
    }

    @Override
    public void run() {
        int priority = Process.getThreadPriority(Process.myTid());
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        PendingPost pendingPost = queue.poll();
        if (pendingPost == null) {
            throw new IllegalStateException("No pending post available");
        }
        try {
            scheduler.runPending(pendingPost);
        } finally {
            Process.setThreadPriority(priority);
        }
    }
}
