package com.gardatia.sandbox.guard.core;

// No-op logger; all output is discarded.
public class DebugLog {
    /**
     * msg is still built by the caller, so the string concatenation is still paid.
     */
    public static void debug(String tag, String msg) {
    }

    public static void info(String tag, String msg) {
    }

    public static void warn(String tag, String msg) {
    }

}
