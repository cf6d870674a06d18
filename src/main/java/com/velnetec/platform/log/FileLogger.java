/*
 * A daemon thread that runs logcat in threadtime format and writes each line to a FileStore, whose
 * files are named by start time and pid and ordered by last modified time. Nothing is read until
 * start() is called.
 */
package com.velnetec.platform.log;

import android.os.Process;
import android.util.Log;

import com.velnetec.platform.performance.internal.FileStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Copies this process's logcat into one file per start in the given directory
 * (yyyyMMddHHmmss_pid.log), keeping at most maxFiles files there; the oldest goes first.
 */
public class FileLogger extends Thread {

    private final FileStore store;

    public FileLogger(File dir, int maxFiles) {
        super("FileLogger");
        // Daemon, so the endless logcat read does not keep the process alive at exit.
        setDaemon(true);
        store = new FileStore(dir, maxFiles, new Comparator<File>() {
            // Older modification time sorts first.
            @Override
            public int compare(File o1, File o2) {
                return Long.compare(o1.lastModified(), o2.lastModified());
            }
        }, true) {
            @Override
            public String createFileName() {
                String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
                return String.format(Locale.US, "%s_%d.log", time, Process.myPid());
            }
        };
    }

    @Override
    public void run() {
        java.lang.Process logcat = null;
        try {
            logcat = new ProcessBuilder("logcat", "-v", "threadtime")
                    .redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips the line end, so it is added back.
                store.write(line + "\n");
            }
        } catch (IOException e) {
            // If logcat cannot start or its stream fails, the thread simply ends; destroy in
            // finally stops a logcat that is still running.
            Log.w("FileLogger", "logcat unavailable: " + e.getMessage());
        } finally {
            if (logcat != null) {
                logcat.destroy();
            }
        }
    }
}
