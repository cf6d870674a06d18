/*
 * Logs through static methods: each call filters by level, prints to logcat if enabled, then
 * appends under the class lock to a buffered writer that is reopened whenever the day's file name
 * changes. init sets the level, directory and prefix and closes the current writer, so the next
 * line opens a file under the new settings; with no directory only the console is used.
 */
package com.velnetec.platform.log;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static log facade. Each line at or above the level given to init goes to logcat (while the console
 * is open) and to a daily file in the log directory given to init (prefix_yyyyMMdd.log). File lines
 * are buffered: a line written a second or more after the last flush flushes the buffer, and so do
 * appenderFlush and the process's exit.
 */
public class ZLog {

    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_WARNING = 3;
    public static final int LEVEL_ERROR = 4;

    private static final long FLUSH_INTERVAL_MS = 1000;
    /**
     * Both arrays are indexed by the LEVEL_ constants and must stay in that order.
     */
    private static final String[] LEVEL_NAMES = {"V", "D", "I", "W", "E"};
    private static final int[] PRIORITIES = {Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR};

    private static volatile int level = LEVEL_VERBOSE;
    private static volatile boolean consoleOpen = true;
    private static volatile boolean consoleAllError;
    private static File logDir;
    private static String namePrefix;
    private static File file;
    private static Writer writer;
    /**
     * Starts at 0, so the first line written after start flushes at once.
     */
    private static long lastFlush;
    private static boolean hooked;

    /**
     * @param namePrefix start of the log file names; null gives "app"
     */
    public static synchronized void init(Context context, int level, String logDir, String namePrefix) {
        ZLog.level = level;
        // A null directory turns off file output.
        ZLog.logDir = logDir == null ? null : new File(logDir);
        ZLog.namePrefix = namePrefix == null ? "app" : namePrefix;
        closeWriter();
        // The shutdown hook is added once, however often init runs.
        if (!hooked) {
            hooked = true;
            Runtime.getRuntime().addShutdownHook(new Thread("ZLog-flush") {
                @Override
                public void run() {
                    appenderFlush(true);
                }
            });
        }
    }

    public static void setConsoleLogOpen(boolean open) {
        consoleOpen = open;
    }

    /**
     * While set, every console line is printed at error priority.
     */
    public static void setConsoleLogAllError(boolean allError) {
        consoleAllError = allError;
    }

    /**
     * Writes the buffered lines to the file. Both modes flush before returning.
     */
    public static synchronized void appenderFlush(boolean isSync) {
        if (writer == null) {
            return;
        }
        try {
            writer.flush();
        } catch (IOException e) {
            Log.e("ZLog", "flush failed", e);
        }
        lastFlush = System.currentTimeMillis();
    }

    public static void d(String tag, String msg) {
        write(LEVEL_DEBUG, tag, msg);
    }

    public static void debug(String tag, String msg) {
        write(LEVEL_DEBUG, tag, msg);
    }

    public static void info(String tag, String msg) {
        write(LEVEL_INFO, tag, msg);
    }

    public static void log(String tag, String msg) {
        write(LEVEL_INFO, tag, msg);
    }

    public static void warn(String tag, String msg) {
        write(LEVEL_WARNING, tag, msg);
    }

    public static void error(String tag, String msg) {
        write(LEVEL_ERROR, tag, msg);
    }

    private static void write(int lineLevel, String tag, String msg) {
        // Lower levels are dropped: with level LEVEL_INFO, d and debug print nothing while warn
        // and error go through.
        if (lineLevel < level) {
            return;
        }
        // The console print runs outside the lock, so console order and file order can differ
        // between threads.
        if (consoleOpen) {
            Log.println(consoleAllError ? Log.ERROR : PRIORITIES[lineLevel], tag, String.valueOf(msg));
        }
        appendToFile(lineLevel, tag, msg);
    }

    private static synchronized void appendToFile(int lineLevel, String tag, String msg) {
        if (logDir == null) {
            return;
        }
        long now = System.currentTimeMillis();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(now));
        File target = new File(logDir, namePrefix + "_" + day + ".log");
        try {
            // The name carries the date, so the first line after midnight no longer matches file
            // and a new file is opened in append mode; a restart on the same day appends to that
            // day's file.
            if (writer == null || !target.equals(file)) {
                closeWriter();
                logDir.mkdirs();
                // mkdirs comes first so a missing directory does not make the open fail.
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(target, true), "UTF-8"));
                file = target;
            }
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(now));
            writer.write(time + " " + LEVEL_NAMES[lineLevel] + "/" + tag + " ["
                    + Thread.currentThread().getName() + "] " + msg + "\n");
            // Example: after a flush at t, a line at t+400 ms stays buffered and one at t+1000 ms
            // flushes both.
            if (now - lastFlush >= FLUSH_INTERVAL_MS) {
                writer.flush();
                lastFlush = now;
            }
        } catch (IOException e) {
            Log.e("ZLog", "write failed: " + target, e);
            // Dropping the writer makes the next line try to reopen the file.
            closeWriter();
        }
    }

    private static void closeWriter() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignore) {
            }
        }
        writer = null;
        file = null;
    }
}
