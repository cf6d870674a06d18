package com.velnetec.platform.zpush.internal.util;

/**
 * Delay before the next link switch: one second, doubled for each failed link in a row up to a
 * minute. A success or a network change starts again from one second.
 */
public class BackoffPolicy {

    private static final long MIN_DELAY = 1000L;
    private static final long MAX_DELAY = 60000L;

    private int failures;

    public void reset() {
        failures = 0;
    }

    /**
     * @param toShortLink the switch goes to the short link
     * @param success     the link being left ended well
     */
    public void record(boolean toShortLink, boolean success) {
        failures = success ? 0 : Math.min(failures + 1, 6);
    }

    public long getDelay() {
        return Math.min(MIN_DELAY << failures, MAX_DELAY);
    }
}
