package com.velnetec.edu.mate.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.platform.log.ZLog;

/**
 * Phone helpers: call state, the dialer.
 */
public class PhoneUtils {

    /**
     * True while no call is ringing or on.
     */
    public static boolean isIdle() {
        TelephonyManager tm = (TelephonyManager) AppEnvUtils.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm == null || tm.getCallState() == TelephonyManager.CALL_STATE_IDLE;
        } catch (SecurityException e) {
            // Without READ_PHONE_STATE the phone counts as idle.
            return true;
        }
    }

    /**
     * The package of the app that handles dialing, or null when there is none.
     */
    public static String findDialerPackage() {
        ResolveInfo info = AppEnvUtils.getAppContext().getPackageManager()
                .resolveActivity(dialIntent(null), PackageManager.MATCH_DEFAULT_ONLY);
        return info == null || info.activityInfo == null ? null : info.activityInfo.packageName;
    }

    /**
     * Opens the dialer with the number filled in.
     */
    public static void dial(String number) {
        Intent intent = dialIntent(number);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            AppEnvUtils.getAppContext().startActivity(intent);
        } catch (Exception e) {
            ZLog.d("PhoneUtils", e.toString());
        }
    }

    private static Intent dialIntent(String number) {
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + (number == null ? "" : number)));
    }
}
