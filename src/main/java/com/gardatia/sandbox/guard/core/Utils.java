/*
 * Helpers that check for and start services by component. startGuardService reads a map of service
 * class names to package names from GuardPrefs and starts each entry through the stored context.
 * isServiceAlive searches the running-service list for a class name.
 */
package com.gardatia.sandbox.guard.core;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Keep;

import com.gardatia.sandbox.guard.b.GuardPrefs;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Keep
public class Utils {
    private static final String TAG = "GuardUtils";

    /**
     * Looks at up to 100 running services and returns true when cmp contains a service's class
     * name as a substring, so cmp may be a longer string such as a flattened component name. Any
     * error gives false. On newer Android versions getRunningServices reports only the caller's
     * own services.
     */
    public static boolean isServiceAlive(Context context, String cmp) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(100);
            for (ActivityManager.RunningServiceInfo serviceInfo : services) {
                String className = serviceInfo.service.getClassName();
                DebugLog.info(TAG,"isCheckService " + cmp + " " + className);
                if (cmp.contains(className)) {
                    return true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void startGuardService() {
        try {
            Map<String, String> servers = GuardPrefs.getServers();
            if (servers == null) {
                return;
            }
            // Keys are service class names and values are package names, matching the
            // ComponentName(package, class) order below.
            Iterator<Map.Entry<String, String>> iter = servers.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                String skey = entry.getKey();
                String pKey = entry.getValue();
                DebugLog.info(TAG,"onCreate List pkgName: " + pKey + " svrName: " + skey);
                // Failures are handled inside startService, so one bad entry does not stop the
                // rest.
                startService(new ComponentName(pKey, skey));
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts the service by explicit component. Failures, such as a missing service or a
     * background-start restriction, are printed and ignored.
     */
    public static void startService(ComponentName name) {
        try {
            Intent intent = new Intent();
            intent.setComponent(name);
            UUEnv.getContext().startService(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
