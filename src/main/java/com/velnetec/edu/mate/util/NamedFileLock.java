/*
 * acquire opens the lock file and keeps both the RandomAccessFile and the FileLock until release,
 * which closes them together. The file lock keeps out other processes, and the synchronized
 * methods serialize threads that share one instance.
 */
package com.velnetec.edu.mate.util;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * A named lock across the app's processes: a file lock on files/&lt;name&gt;.lock.
 */
public class NamedFileLock implements StoreLock {

    private final File file;
    private RandomAccessFile raf;
    private FileLock lock;

    public NamedFileLock(Context context, String name) {
        file = new File(context.getFilesDir(), name + ".lock");
    }

    @Override
    public synchronized boolean acquire(int tries, int intervalMillis, boolean block) {
        // The same instance holding the lock returns true without touching the file again.
        if (lock != null) {
            return true;
        }
        try {
            file.getParentFile().mkdirs();
            raf = new RandomAccessFile(file, "rw");
            FileChannel channel = raf.getChannel();
            // Makes tries attempts with no pause before the first: tries 3 with interval 100 waits
            // about 200 ms before giving up or blocking, and tries 0 goes straight to the block
            // choice.
            for (int i = 0; i < tries && lock == null; i++) {
                if (i > 0) {
                    SystemClock.sleep(intervalMillis);
                }
                lock = channel.tryLock();
            }
            if (lock == null && block) {
                // Waits until the holder in the other process releases.
                lock = channel.lock();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A failed acquire closes the file handle, so the next attempt starts fresh.
        if (lock == null) {
            IoUtils.closeQuietly(raf);
            raf = null;
        }
        return lock != null;
    }

    @Override
    public synchronized void release() {
        if (lock != null) {
            try {
                lock.release();
            } catch (IOException ignore) {
            }
            lock = null;
        }
        IoUtils.closeQuietly(raf);
        raf = null;
    }
}
