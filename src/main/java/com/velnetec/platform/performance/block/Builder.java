/*
 * Collects a looper, a report directory, a timeout and a listener, then builds a Watchdog that
 * talks to a wrapper around the listener. The wrapper passes net requests straight through but
 * hands block reports to the executor. build reads whatever setup stored, so call setup first;
 * without it the Watchdog gets a null looper and directory and a zero timeout.
 */
package com.velnetec.platform.performance.block;

import android.content.Context;
import android.os.Looper;

import com.velnetec.platform.performance.PerformanceListener;
import com.velnetec.platform.performance.internal.LogListener;
import com.velnetec.platform.performance.internal.Watchdog;

import java.io.File;
import java.util.concurrent.ExecutorService;

/**
 * Builds the block monitor: a Watchdog over one looper that writes a report into the block
 * directory when the looper stays busy past the timeout, and tells the listener on the executor.
 */
public class Builder {

    private final Context context;
    private final ExecutorService executor;
    private Looper looper;
    private File blockDir;
    /**
     * Stays 0 until setup sets it.
     */
    private long timeoutMillis;
    private PerformanceListener listener;

    public Builder(Context context, ExecutorService executor) {
        this.context = context;
        this.executor = executor;
    }

    public Builder setup(Looper looper, File blockDir, long timeoutMillis) {
        this.looper = looper;
        this.blockDir = blockDir;
        this.timeoutMillis = timeoutMillis;
        return this;
    }

    public Builder setListener(PerformanceListener listener) {
        this.listener = listener;
        return this;
    }

    public Watchdog build() {
        // The listener is read once here, so setListener after build does not reach the built
        // Watchdog. With no listener set, a LogListener receives the events.
        final PerformanceListener target = listener != null ? listener : new LogListener();
        return new Watchdog(context, looper, timeoutMillis, blockDir, new PerformanceListener() {
            @Override
            public void onNetRequest(String url, long requestSize, long responseSize) {
                target.onNetRequest(url, requestSize, responseSize);
            }

            @Override
            public void onBlock(final String reportFile, final String trace) {
                // Block reports run on the executor rather than on the Watchdog's calling thread.
                // onNetRequest above runs on whatever thread calls it.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        target.onBlock(reportFile, trace);
                    }
                });
            }
        });
    }
}
