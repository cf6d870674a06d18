/*
 * Loads the uuguarder-jni library when the class is first initialized and exposes its native entry
 * points, whose behaviour lives in that library. sTypeCpi and sTypeStatus share the value 1.
 */
package com.gardatia.sandbox.guard.core;

import android.support.annotation.Keep;

@Keep
public class NativeCall {
    public static final int sTypeCpi = 1;
    public static final int sTypeStatus = 1;

    public static final int sTypeStop = 2;

    static {
        System.loadLibrary("uuguarder-jni");
    }

    public static native int c(int type, Object param);

    public static native boolean a();

    public static native String d(String path);

    public static native String b(int type);

    public static native int e(String param);

    public static void printThrowable(Throwable e) {
        e.printStackTrace();
    }
}
