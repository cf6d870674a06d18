/*
 * Loads the stlport_shared and then zplatform_performance native libraries once, when the class
 * initializes, so the native setup, teardown and crash methods can bind; getErrorDir returns the
 * absolute path of errorDir.
 */
package com.velnetec.platform.performance.internal.crash;

import java.io.File;

/**
 * 自定义crash处理
 */
public class Bugsnag {


    private static File errorDir;


    static {
        //Load library
        System.loadLibrary("stlport_shared");
        System.loadLibrary("zplatform_performance");
    }

    /**
     * 返回crash信息目录的绝对路径
     */
    public static String getErrorDir() {
        return errorDir.getAbsolutePath();
    }

    public static native boolean setupBugsnag();

    public static native boolean teardownBugsnag();

    public static native void crashNullPointer();

}
