/*
 * Keeps a file named uuguarder in the guard data directory in step with the installed APK. check
 * compares that file's modification time with the APK's. On a mismatch it deletes the plain files
 * in the data directory and exports a suffixed asset through AssetsExporter, which the listener
 * renames to the fixed name. On success it copies the APK's timestamp onto the file, so later
 * checks return 0 without exporting.
 */
package com.gardatia.sandbox.guard.core;

import android.support.annotation.Keep;

import com.gardatia.sandbox.guard.b.GuardPrefs;

import java.io.File;

@Keep
public class GuarderEnv {
    private static String sGuarderName = null;
    private static final String sGuarder = "uuguarder";

    private static void clear(String dir) {
        File f = new File(dir);
        File[] files = f.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }

    // Re-exports the guarder binary when its timestamp no longer matches the APK's.
    public static int check() {
        int result = -1;
        File src = new File(execFile());
        File tar = new File(UUEnv.getSourceApk());
        // A missing file reports 0 here, so it differs from the APK's time and leads to an export.
        long srcLastModify = src.lastModified();
        long tarLastModify = tar.lastModified();
        if (srcLastModify != tarLastModify) {
            clear(GuardPrefs.getDataDirPath());
            result = initGuarder();
            DebugLog.debug("uuguard", "initGuarder: " + result);
            if (result == 0) {
                src.setLastModified(tarLastModify);
            }
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Builds the path once and caches it; a later change to the data directory is not picked up.
     */
    public static String execFile() {
        if (sGuarderName == null) {
            sGuarderName = GuardPrefs.getDataDir() + File.separator + sGuarder;
        }
        return sGuarderName;
    }

    private static int initGuarder() {
        AssetsExporter.ExportListener listener = new AssetsExporter.ExportListener() {

            @Override
            public boolean onExportStart(String asset, String out) {
                DebugLog.debug("uuguard", "onExportStart: " + out);
                return true;
            }

            @Override
            public void onExportEnd(String asset, String out) {
                DebugLog.debug("uuguard", "onExportEnd: " + out);
                File src = new File(execFile());
                File t = new File(out);
                // The asset is written under its own suffixed name and then moved to the fixed
                // execFile name; the rename result is not checked.
                t.renameTo(src);
                src.setReadable(true, false);
            }

            @Override
            public void onError(int err, Throwable t) {
                NativeCall.printThrowable(t);
            }
        };

        // The asset name is the base name, an underscore and the string returned by the native
        // b(1).
        String asset = sGuarder +"_"+ NativeCall.b(1);
        return AssetsExporter.export(UUEnv.getContext(), asset, GuardPrefs.getDataDir(), listener);
    }
}
