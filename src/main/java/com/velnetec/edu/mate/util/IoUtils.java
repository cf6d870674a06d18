package com.velnetec.edu.mate.util;

import java.io.Closeable;

public class IoUtils {

    /**
     * Closes a stream or cursor, ignoring null and any failure.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignore) {
        }
    }

    public static void close(Closeable closeable) {
        closeQuietly(closeable);
    }
}
