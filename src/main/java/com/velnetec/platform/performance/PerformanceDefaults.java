package com.velnetec.platform.performance;

public class PerformanceDefaults {

    /**
     * How long a watched looper may stay busy before it counts as blocked.
     */
    public static final long defaultTimeoutMillis = 5000;
}
