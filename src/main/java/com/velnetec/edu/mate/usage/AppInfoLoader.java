package com.velnetec.edu.mate.usage;

import android.content.pm.ApplicationInfo;

import com.velnetec.edu.mate.config.AppEnvUtils;

/**
 * An installed app's ApplicationInfo and label.
 */
public class AppInfoLoader {

    /**
     * The label, or the package name when the app is not installed.
     */
    public static String getAppName(String pkg) {
        ApplicationInfo info = loadApplicationInfo(pkg);
        if (info == null) {
            return pkg;
        }
        return String.valueOf(info.loadLabel(AppEnvUtils.getAppContext().getPackageManager()));
    }

    public static ApplicationInfo loadApplicationInfo(String pkg) {
        try {
            return AppEnvUtils.getAppContext().getPackageManager().getApplicationInfo(pkg, 0);
        } catch (Exception e) {
            return null;
        }
    }
}
