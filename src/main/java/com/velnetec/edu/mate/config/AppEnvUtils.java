/*
 * init stores a context, and getAppContext swaps it for the application context once one exists;
 * the other methods read through it. The process name and daemon status are worked out on first
 * use and kept in volatile fields. Device facts come from Build, WifiManager and RomDetector.
 */
package com.velnetec.edu.mate.config;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import com.gardatia.sandbox.guard.b.RomDetector;
import com.velnetec.edu.mate.provider.EduClientProvider;

/**
 * The app's context and facts about the process and the device. The daemon process is the one that
 * hosts EduClientProvider (the stores' side); the main process is the one named after the package.
 */
public class AppEnvUtils {

    private static volatile Context appContext;
    /**
     * A Boolean so that null means not yet worked out.
     */
    private static volatile Boolean daemonProcess;
    /**
     * Null until resolved; it stays null while no lookup has found it.
     */
    private static volatile String processName;

    /**
     * Called from Application.attachBaseContext, before the application context exists; the context
     * given is used until then.
     */
    public static void init(Context context) {
        appContext = context;
    }

    public static Context getAppContext() {
        Context context = appContext;
        // Example: init gets the base context during attachBaseContext. The first later call where
        // getApplicationContext returns a different object stores that object, and from then on
        // the stored context is returned as is.
        if (context != null && context.getApplicationContext() != null && context != context.getApplicationContext()) {
            appContext = context = context.getApplicationContext();
        }
        return context;
    }

    public static boolean isDaemonProcess() {
        if (daemonProcess == null) {
            String providerProcess = null;
            Context context = getAppContext();
            try {
                // The process named for EduClientProvider in the manifest. If it declares no
                // separate process, this is the package name.
                providerProcess = context.getPackageManager().getProviderInfo(
                        new ComponentName(context, EduClientProvider.class), 0).processName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // If the lookup failed, providerProcess is null and the result is false unless the
            // process name is also null. Once set, the value is reused for the life of the
            // process.
            daemonProcess = TextUtils.equals(getProcessName(), providerProcess);
        }
        return daemonProcess;
    }

    public static boolean isMainProcess() {
        // Compares the process name with the package name, so a process named after the package
        // plus a suffix is not the main one.
        return TextUtils.equals(getProcessName(), getPackageName());
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static String getProcessName() {
        if (processName == null) {
            // Application.getProcessName exists from API 28.
            if (Build.VERSION.SDK_INT >= 28) {
                processName = Application.getProcessName();
            } else {
                ActivityManager am = (ActivityManager) getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
                // Older releases search the running processes for this pid. If none matches,
                // processName stays null and the search runs again on the next call.
                for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                    if (info.pid == Process.myPid()) {
                        processName = info.processName;
                    }
                }
            }
        }
        return processName;
    }

    public static String getPackageName() {
        return getAppContext().getPackageName();
    }

    public static String getOsName() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public static String getRomName() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getMacAddress() {
        WifiManager wifiManager = (WifiManager) getAppContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        // Null when there is no WifiManager or no connection info.
        return info == null ? null : info.getMacAddress();
    }

    @SuppressWarnings("deprecation")
    public static String getSerial() {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                // Build.getSerial needs the phone-state permission. Without it, the
                // SecurityException falls back to Build.SERIAL.
                return Build.getSerial();
            } catch (SecurityException e) {
                return Build.SERIAL;
            }
        }
        return Build.SERIAL;
    }

    @SuppressWarnings("deprecation")
    public static void enableWifi() {
        WifiManager wifiManager = (WifiManager) getAppContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            // Turns Wi-Fi on through WifiManager.setWifiEnabled(true).
            wifiManager.setWifiEnabled(true);
        }
    }

    public static boolean isHuawei() {
        RomDetector.RomType rom = RomDetector.getRom();
        // Two RomDetector types count as Huawei.
        return rom == RomDetector.RomType.EROM_HUAWEI || rom == RomDetector.RomType.EROM_HUAWEI_EMUI_3;
    }

    public static boolean isXiaomi() {
        return RomDetector.getRom() == RomDetector.RomType.EROM_MI;
    }

    public static boolean isVivo() {
        return RomDetector.getRom() == RomDetector.RomType.EROM_VIVO;
    }

    public static boolean isOppo() {
        return RomDetector.getRom() == RomDetector.RomType.EROM_OPPO;
    }

    public static boolean isMeizu() {
        return RomDetector.getRom() == RomDetector.RomType.EROM_MEIZU;
    }
}
