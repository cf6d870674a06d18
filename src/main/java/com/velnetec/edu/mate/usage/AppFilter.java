/*
 * Decides first by the installed ApplicationInfo flags, then by whether the package offers a
 * home-screen activity.
 */
package com.velnetec.edu.mate.usage;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.velnetec.edu.mate.config.AppEnvUtils;

/**
 * Packages that strict mode leaves alone: system apps and launchers.
 */
public class AppFilter {

    public static boolean isFiltered(String pkg) {
        ApplicationInfo info = AppInfoLoader.loadApplicationInfo(pkg);
        // An uninstalled or unreadable package is not filtered.
        if (info == null) {
            return false;
        }
        // A system app that received updates carries FLAG_UPDATED_SYSTEM_APP, so it counts as
        // well.
        if ((info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
            return true;
        }
        // Limiting the HOME query to pkg finds its launcher activities; each result's package is
        // still checked.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(pkg);
        PackageManager pm = AppEnvUtils.getAppContext().getPackageManager();
        for (ResolveInfo resolveInfo : pm.queryIntentActivities(home, 0)) {
            if (resolveInfo.activityInfo != null && pkg.equals(resolveInfo.activityInfo.packageName)) {
                return true;
            }
        }
        return false;
    }
}
