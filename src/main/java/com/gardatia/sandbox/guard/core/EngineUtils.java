/*
 * File helpers for the guard core: copying a file, deleting a tree, reading a short text file,
 * creating directories and copying between streams. Errors in copy and loadVersion are caught and
 * turned into a false or null result rather than thrown.
 */
package com.gardatia.sandbox.guard.core;

import android.support.annotation.Keep;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Keep
public class EngineUtils {

    /**
     * Copies src over tar and returns true only if the whole read/write loop finished. A target
     * created here is made readable by everyone and executable by its owner before writing. An
     * existing target keeps its permissions and is truncated by the FileOutputStream.
     */
    static boolean copy(File src, File tar) {
        boolean ret = false;
        InputStream stream = null;
        OutputStream ostream = null;
        try {
            if (!tar.exists()) {
                tar.createNewFile();
                tar.setReadable(true, false);
                tar.setExecutable(true, true);
            }

            byte[] buff = new byte[4096];
            int len = 0;
            stream = new FileInputStream(src);
            ostream = new FileOutputStream(tar);
            while((len = stream.read(buff)) > 0) {
                ostream.write(buff, 0, len);
            }

            ret = true;
        } catch (Throwable th) {
            NativeCall.printThrowable(th);
        } finally {
            UUEnv.closeQuietly(stream);
            UUEnv.closeQuietly(ostream);
        }

        return ret;
    }

    static boolean copy(File src, String tar) {
        return copy(src, new File(tar));
    }

    public static boolean copy(String src, File tar) {
        return copy(new File(src), tar);
    }

    static boolean copy(String src, String tar) {
        return copy(new File(src), new File(tar));
    }

    /**
     * Depth-first delete: children go before f itself, because File.delete fails on a non-empty
     * directory. On a plain file listFiles returns null, so only f is deleted.
     */
    static void del(File f) {
        File[] files = f.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    del(file);
                } else {
                    file.delete();
                }
            }
        }

        f.delete();
    }

    /**
     * Makes a single read of at most max bytes and returns them trimmed, decoded with the platform
     * charset. An empty file or any error gives null. Content past max, or past what that one read
     * returns, is ignored.
     */
    static String loadVersion(File f, int max) {
        String line = null;
        InputStream in = null;

        try {
            byte[] data = new byte[max];
            in = new FileInputStream(f);
            int len = in.read(data);
            if (len > 0) {
                line = new String(data, 0, len).trim();
            }
        } catch (Throwable e) {
        } finally {
            UUEnv.closeQuietly(in);
        }
        return line;
    }

    static void mkdirs(File f, boolean isExec) {
        if (!f.exists()) {
            f.mkdirs();
        }
        if (isExec) {
            f.setExecutable(true, false);
        }
    }

    /**
     * Ensures the parent directory of f exists, for callers about to create f. isExec makes that
     * directory searchable by all users.
     */
    static void mkdirsByFile(File f, boolean isExec) {
        File df = f.getParentFile();
        if (!df.exists()) {
            df.mkdirs();
        }

        if (isExec) {
            df.setExecutable(true, false);
        }
    }

    static void mkdirsByFile(String f, boolean isExec) {
        mkdirsByFile(new File(f), isExec);
    }

    /**
     * Loops until read reports no bytes, then flushes; closing both streams is left to the caller.
     */
    static void copyStream(OutputStream os, InputStream is, byte[] buffer) throws IOException {
        int nLen = 0;
        while ((nLen = is.read(buffer)) > 0) {
            os.write(buffer, 0, nLen);
        }

        os.flush();
    }

}
