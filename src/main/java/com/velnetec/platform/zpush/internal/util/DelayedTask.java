package com.velnetec.platform.zpush.internal.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task once on the looper after a delay, unless cancelled first.
 */
public class DelayedTask {

    private final Runnable task;
    private final Handler handler;

    public DelayedTask(Runnable task, Looper looper) {
        this.task = task;
        this.handler = new Handler(looper);
    }

    public void schedule(int delayMs) {
        handler.postDelayed(task, delayMs);
    }

    public void cancel() {
        handler.removeCallbacks(task);
    }
}
