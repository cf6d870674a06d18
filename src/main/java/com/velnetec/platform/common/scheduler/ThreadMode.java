package com.velnetec.platform.common.scheduler;

/**
 * Only Async is unqueued, and only UIMain targets the main thread.
 */
public enum ThreadMode {
    /**
     * run in Ui Main Thread
     */
    UIMain(true, true),

    /**
     * run in background default worker thread pool
     */
    BgDefault(true, false),

    /**
     * run in async worker thread pool
     */
    Async(false, false);

    /**
     * run in thread Modes Queued
     */
    boolean queued;

    /**
     * run in ui thread Mode
     */
    boolean mainThread;

    ThreadMode(boolean queued, boolean mainThread) {
        this.queued = queued;
        this.mainThread = mainThread;
    }
}
