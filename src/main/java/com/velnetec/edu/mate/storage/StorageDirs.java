/*
 * Builds app directories under edu/ on external storage, creating each one on request before its
 * path is returned.
 */
package com.velnetec.edu.mate.storage;

import android.os.Environment;

import com.velnetec.edu.mate.util.FileUtils;

import java.io.File;

/**
 * External storage directories used by the app.
 */
public class StorageDirs {
    /**
     * Nested inside getLogDir's edu/log; returns a String path, where getLogDir returns a File.
     */
    public static String getAppLogDir() {
        File dir = new File(getExternalStorageRoot() , "edu/log/app");
        FileUtils.ensureDirectory(dir);
        return dir.getAbsolutePath();
    }

    public static File getLogDir() {
        File dir = new File(getExternalStorageRoot(), "edu/log");
        FileUtils.ensureDirectory(dir);
        return dir;
    }

    /**
     * Every other getter here roots its path at this directory.
     */
    public static File getExternalStorageRoot() {
        return Environment.getExternalStorageDirectory();
    }

    public static String getDownloadDir() {
        File dir = new File(getExternalStorageRoot(), "edu/download");
        FileUtils.ensureDirectory(dir);
        return dir.getAbsolutePath();
    }

}
