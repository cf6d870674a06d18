/*
 * Holds one Runnable so it can be posted to any handler after a delay; posting twice queues it
 * twice.
 */
package com.velnetec.platform.zpush.internal.util;

import android.os.Handler;

/**
 * A task handed to a handler.
 */
public class PostTask {

    private final Runnable task;

    public PostTask(Runnable task) {
        this.task = task;
    }

    public void postDelayed(Handler handler, long delayMs) {
        handler.postDelayed(task, delayMs);
    }
}
