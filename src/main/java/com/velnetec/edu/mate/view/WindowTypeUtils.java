/*
 * Picks the WindowManager type for overlays from the platform level and the overlay permission.
 */
package com.velnetec.edu.mate.view;

import android.os.Build;
import android.view.WindowManager;

import com.velnetec.edu.mate.config.AppEnvUtils;

public class WindowTypeUtils {

    /**
     * With permission it returns TYPE_APPLICATION_OVERLAY from Android O and TYPE_PRIORITY_PHONE
     * before that; without permission every branch returns TYPE_TOAST.
     */
    public static int windowType() {
        if (PermissionUtils.hasOverlayPermission(AppEnvUtils.getAppContext())) {
            if (isAndroidO())
                return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            else
                return WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        } else if (!isAndroidO()) {
            if(AppEnvUtils.isHuawei()) {
                return WindowManager.LayoutParams.TYPE_TOAST;
            } else {
                return WindowManager.LayoutParams.TYPE_TOAST;
            }
        } else {
            return WindowManager.LayoutParams.TYPE_TOAST;
        }
    }

    private static boolean isAndroidO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
