/*
 * Holds process-wide state for the guard core: the application context and the installed APK path,
 * both set by setContext. Also offers helpers to close streams, to check whether an intent
 * resolves to an activity, and to open a phone maker's startup-permission screen. getContext and
 * getSourceApk return null until setContext has stored a context.
 */
package com.gardatia.sandbox.guard.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.support.annotation.Keep;

import com.gardatia.sandbox.guard.b.RomDetector;

import java.io.Closeable;
import java.util.List;

@Keep
public class UUEnv {

    private static Context sContext;
    private static String sSrcApk = null;

    /**
     * Stores the application context when there is one, so a passed Activity is not retained. A
     * repeat call with the same context returns early. If reading sourceDir fails, sSrcApk keeps
     * its old value.
     */
    public static void setContext(Context ctx) {
        if (ctx == null) {
            return;
        }

        Context appCtx = ctx.getApplicationContext();
        if (appCtx != null) {
            ctx = appCtx;
        }
        if (sContext == ctx) {
            return;
        }
        sContext = ctx;
        try {
            sSrcApk = sContext.getApplicationInfo().sourceDir;
        } catch (Throwable e) {}
    }

    public static Context getContext() {
        return sContext;
    }

    public static String getSourceApk() {
        return sSrcApk;
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * True when at least one activity matches under MATCH_DEFAULT_ONLY; any failure gives false.
     */
    public static boolean haveIntentAction(Context context, Intent intent) {
        try {
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
            return resolveInfos.size() > 0;
        }catch (Throwable e){
            e.printStackTrace();
        }
        return false;
    }


    // Opens the vendor-specific auto-start / background permission screen, if one is available.
    public static boolean requirePermission() {
        if (sContext == null) {
            throw new NullPointerException("context is null,please set context");
        }
        Intent intent = null;
        // Each branch checks that its component resolves before anything starts; false means
        // nothing was launched. On vivo with API 24 or higher, both BgStartUpManagerActivity and
        // PurviewTabActivity must resolve.
        if (RomDetector.RomType.EROM_VIVO.equals(RomDetector.getRom())) {
            intent = new Intent();
            if (Build.VERSION.SDK_INT >= 24) {
                intent.setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
                if (!haveIntentAction(sContext,intent)){
                    return false;
                }
                // The intent that starts targets this second component, which is probed too.
                intent.setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity");
                if (!haveIntentAction(sContext,intent)){
                    return false;
                }
            } else if (Build.VERSION.SDK_INT == 23){
                intent.setClassName("com.iqoo.secure", "com.iqoo.secure.authority.BgStartUpManager");
                if (!haveIntentAction(sContext,intent)){
                    return false;
                }
                intent.setClassName("com.iqoo.secure", "com.iqoo.secure.safeguard.PurviewTabActivity");
                if (!haveIntentAction(sContext,intent)){
                    return false;
                }
            }else {
                return false;
            }

        }else if (RomDetector.RomType.EROM_OPPO.equals(RomDetector.getRom())) {
            intent = new Intent();
            // OPPO picks one component by API level and checks only that one; below 23 it returns
            // false.
            if (Build.VERSION.SDK_INT >= 24) {
                intent.setClassName("com.coloros.safecenter", "com.coloros.privacypermissionsentry.PermissionTopActivity");
                if (!haveIntentAction(sContext,intent)){
                    return false;
                }
            } else if (Build.VERSION.SDK_INT == 23){
                intent.setClassName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity");
                if (!haveIntentAction(sContext,intent)){
                    return false;
                }
            }else {
                return false;
            }
        }else if (RomDetector.RomType.EROM_MI.equals(RomDetector.getRom())) {
            intent = new Intent();
            // On MI the autostart screen is used on every API level.
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
            if (!haveIntentAction(sContext,intent)){
                return false;
            }
        }else if (RomDetector.RomType.EROM_HUAWEI.equals(RomDetector.getRom())) {
            intent = new Intent("huawei.intent.action.HSM_BOOTAPP_MANAGER");
            if (!haveIntentAction(sContext,intent)){
                return false;
            }
            // The constructor already set this action, so the intent is unchanged.
            intent.setAction("huawei.intent.action.HSM_BOOTAPP_MANAGER");
        }else {
            // Any other ROM, including an unrecognised one, returns false without starting
            // anything.
            return false;
        }
        if (null != intent) {
            // NEW_TASK is needed to start an activity from a non-activity context such as the
            // application context stored by setContext.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sContext.startActivity(intent);
        }
        return true;
    }
}
