package com.velnetec.platform.performance;

/**
 * Hears what the performance monitors record.
 */
public interface PerformanceListener {

    /**
     * One finished (or failed) network request with the bytes it sent and received.
     */
    void onNetRequest(String url, long requestSize, long responseSize);

    /**
     * A watched looper was blocked; reportFile holds the trace.
     */
    void onBlock(String reportFile, String trace);
}
