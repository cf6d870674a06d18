package com.velnetec.edu.mate.util;

/**
 * A lock shared by the app's processes.
 */
public interface StoreLock {

    /**
     * Tries up to tries times, intervalMillis apart; then, if block is set, waits until the lock is
     * free. Returns whether the lock is held.
     */
    boolean acquire(int tries, int intervalMillis, boolean block);

    void release();
}
