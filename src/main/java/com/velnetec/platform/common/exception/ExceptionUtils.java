package com.velnetec.platform.common.exception;

/**
 * Utilities for dealing with exceptions.
 */
public class ExceptionUtils {

    /**
     * Wraps the throwable in a new RuntimeException and throws it.
     *
     * @param t the exception to re-throw.
     */
    public static void rethrow(Throwable t) {
        // The original is kept as the cause, which lets checked exceptions escape undeclared.
        throw new RuntimeException(t);
    }
}
