/*
 * Checks and requests the app's runtime permissions and opens the settings pages where users grant
 * them. Most openers first try an intent from AdaptIntentManager for the matching AdaptCategory,
 * started from the application context with FLAG_ACTIVITY_NEW_TASK. If that intent is absent or
 * fails to start, they fall back to a standard Settings action or the runtime request dialog.
 * openPermissionSettings picks a vendor path by device maker; each path tries the adapted General
 * actions, then fixed vendor components, then the app details page. The checks read grant state
 * through ContextCompat, AppOpsManager and a file write/read test.
 */
package com.velnetec.edu.mate.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.gardatia.sandbox.guard.core.UUEnv;
import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.usage.ForegroundApp;
import com.velnetec.platform.log.ZLog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import retrofit.CheckAdaptApi;

/**
 * Runtime permission checks and requests, and vendor permission settings pages.
 */
public class PermissionHelper {

    /**
     * Shared by the bulk request and hasRequiredPermissions, so a permission added here is both
     * requested and required.
     */
    private static final String[] requiredPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    public static void requestRequiredPermissions(Activity activity) {
        // Runtime requests exist only from API 23; below that, or with a null activity, nothing is
        // asked. Every request here uses request code 1, so a result handler cannot tell the
        // requests apart by code.
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT && activity != null) {
            ActivityCompat.requestPermissions(activity, requiredPermissions, 1/*requestCode*/);
        }
    }

    private static boolean isPermissionGranted(String permission) {
        // Before API 23 permissions are granted at install time, so every check returns true
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(
                AppEnvUtils.getAppContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasRequiredPermissions() {
        for (String permission : requiredPermissions) {
            // Empty entries are skipped rather than counted as missing.
            if (TextUtils.isEmpty(permission)) {
                continue;
            }
            if (!isPermissionGranted(permission)) {
                return false;
            }
        }
        // All grants present is not enough: external storage must also pass a real write/read
        // round trip. On an API 22 device every grant check is true, so the result rests on that
        // test alone.
        return CallLogOperations.verifyFileWriteRead();
    }

    public static boolean hasCallLogPermission() {
        // Only the grant flag is read; no call-log query is made.
        return isPermissionGranted(Manifest.permission.READ_CALL_LOG);
    }

    /**
     * Request the READ_CALL_LOG permission.
     *
     * @param activity Host activity for the permission request.
     */
    public static void requestCallLogPermission(Activity activity) {
        // The adapted General intent takes precedence over the runtime dialog. It is started from
        // the application context, which needs NEW_TASK, and setFlags replaces any flags the
        // intent already had. The code falls through to the dialog only when the intent is absent
        // or starting it throws.
        Intent intent = AdaptIntentManager.getInstance().getGeneralIntent();
        if (intent != null) {
            try {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppEnvUtils.getAppContext().startActivity(intent);
                return;
            } catch (Throwable e) {
                ZLog.d("DynamicPermissions", e.toString());
            }
        }

        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT && activity != null) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CALL_LOG}, 1/*requestCode*/);
        }
    }

    public static boolean hasLocationPermission() {
        return isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)
                && isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Request the location permission.
     *
     * @param activity Host activity for the permission request.
     */
    public static void requestLocationPermission(Activity activity) {
        // Same order as the call-log request. The fallback asks for fine and coarse location
        // together, matching hasLocationPermission, which needs both.
        Intent intent = AdaptIntentManager.getInstance().getGeneralIntent();
        if (intent != null) {
            try {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppEnvUtils.getAppContext().startActivity(intent);
                return;
            } catch (Throwable e) {
                ZLog.d("DynamicPermissions", e.toString());
            }
        }

        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT && activity != null) {
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, 1/*requestCode*/);
        }
    }

    /**
     * Open the system page for granting app-usage access.
     */
    public static void openUsageAccessSettings() {
        // The adapted usage intent comes first; if there is none or it fails, the standard usage
        // access page is tried, and any failure there is dropped without logging.
        Intent intent = AdaptIntentManager.getInstance().getUsageIntent();
        if (intent != null) {
            try {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppEnvUtils.getAppContext().startActivity(intent);
                return;
            } catch (Throwable e) {
                ZLog.d("DynamicPermissions", e.toString());
            }
        }

        try {
            Intent settingsIntent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppEnvUtils.getAppContext().startActivity(settingsIntent);
        } catch (Exception ignore) {
        }
    }

    /**
     * Open the system page for the "show over other apps" permission.
     */
    public static void openOverlaySettings() {
        // Below API 23, with no working adapted intent, nothing is opened, since the overlay
        // settings action exists only from 23.
        Intent intent = AdaptIntentManager.getInstance().getSuspensionIntent();
        if (intent != null) {
            try {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppEnvUtils.getAppContext().startActivity(intent);
                return;
            } catch (Throwable e) {
                ZLog.d("DynamicPermissions", e.toString());
            }
        }
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            try {
                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppEnvUtils.getAppContext().startActivity(settingsIntent);
            } catch (Exception e) {
                ZLog.d("DynamicPermissions", e.toString());
            }
        }
    }

    /**
     * Opens the adapted from-boot page if there is one, otherwise asks the sandbox for the permission.
     *
     * @return true if the adapted page was opened, else the result of {@link UUEnv#requirePermission()}.
     */
    public static boolean requireSandboxPermission() {
        // Returns true once the adapted page starts, without knowing whether the user grants
        // anything; otherwise it returns the result of UUEnv.requirePermission().
        Intent intent = AdaptIntentManager.getInstance().getFromBootIntent();
        if (intent != null) {
            try {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppEnvUtils.getAppContext().startActivity(intent);
                return true;
            } catch (Throwable e) {
                ZLog.d("DynamicPermissions", e.toString());
            }
        }
        return UUEnv.requirePermission();
    }

    /**
     * Whether app info is available and the overlay permission is granted.
     */
    public static boolean hasAllPermissions() {
        // Short-circuits: if usage access is missing, the overlay check never runs.
        return hasUsageAccess() && canDrawOverlays();
    }

    public static boolean hasUsageAccess() {
        // Usage access is inferred from ForegroundApp producing app info, not from AppOps.
        return ForegroundApp.getAppInfo() != null;
    }

    /**
     * Whether "system alert" (overlay) is granted.
     */
    public static boolean canDrawOverlays() {
        try {
            // On API 23+ devices other than Meizu, the platform check decides; Meizu and older
            // devices go to the reflective AppOps check below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && !AppEnvUtils.isMeizu()) {
                // vivo adaptation check
                if (AdaptIntentManager.getInstance().getSuspensionIntent() != null
                        && AppEnvUtils.isVivo()) {
                    try {
                        // On vivo with an adapted overlay intent, a nonzero state from
                        // VivoOverlayChecker denies at once: state 1 on API 28 returns false
                        // without consulting Settings. If the checker throws, the platform check
                        // still runs.
                        if (VivoOverlayChecker.getPermissionState(AppEnvUtils.getAppContext()) != 0)
                            return false;
                    } catch (Throwable ignore) {}
                }
                // The platform overlay check for this app, available from API 23.
                return android.provider.Settings.canDrawOverlays(AppEnvUtils.getAppContext());
            }
        } catch (Throwable e) {
            ZLog.d("DynamicPermissions", e.toString());
            // Any failure inside the API 23+ branch counts as not granted, with no AppOps retry.
            return false;
        }

        try {
            // Reached only on Meizu or below API 23; any reflective failure yields false.
            return checkOverlayOpCompat();
        } catch (Throwable ignore) {}
        return false;
    }

    /**
     * Fallback: checks the overlay permission through the reflected
     * AppOpsManager.checkOp(OP_SYSTEM_ALERT_WINDOW).
     */
    private static boolean checkOverlayOpCompat()
            throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        AppOpsManager opsManager = (AppOpsManager) AppEnvUtils.getAppContext()
                .getSystemService(Context.APP_OPS_SERVICE);
        Class<?> clazz = AppOpsManager.class;
        // OP_SYSTEM_ALERT_WINDOW is read reflectively since the SDK stubs do not expose it; it is
        // a static field, so the instance passed to getInt is ignored.
        Field field = clazz.getField("OP_SYSTEM_ALERT_WINDOW");
        int SYSTEM_ALERT_WINDOW = field.getInt(opsManager);
        Method checkOpMethod = clazz.getDeclaredMethod("checkOp",
                int.class, int.class, String.class);
        // Outside a Binder call, getCallingUid returns this process's own uid, so the app checks
        // its own op.
        int result = (int) checkOpMethod.invoke(opsManager, SYSTEM_ALERT_WINDOW,
                Binder.getCallingUid(), AppEnvUtils.getAppContext().getPackageName());
        // Only MODE_ALLOWED counts; MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all read as not
        // granted.
        return result == AppOpsManager.MODE_ALLOWED;
    }

    public static boolean canResolveIntent(Intent intent) {
        try {
            // True when at least one activity answers the intent under MATCH_DEFAULT_ONLY, the
            // same filter startActivity applies to implicit intents; a thrown error reads as
            // false.
            return AppEnvUtils.getAppContext().getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public static Intent buildComponentIntent(String pkg, String clz) {
        // Explicit intent naming the component, with no action, data or flags set.
        Intent intent = new Intent();
        intent.setClassName(pkg, clz);
        return intent;
    }

    /**
     * Navigate to the system "Applications" details page for this app.
     */
    private static void openAppDetailsSettings() {
        Context context = AppEnvUtils.getAppContext();
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The package URI selects this app's details page; extra_pkgname carries the same package
        // name as an extra.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        try {
            intent.putExtra("extra_pkgname", context.getPackageName());
            context.startActivity(intent);
        } catch (Throwable ignore) {
            // A second failure escapes to the caller; openPermissionSettings catches it and opens
            // the general Settings page.
            context.startActivity(intent);
        }
    }

    /**
     * Opens a system Settings page with permission information.
     */
    public static void openPermissionSettings() {
        try {
            // Any throw from the vendor path falls back to the main Settings screen; a failure
            // there is only logged.
            openVendorPermissionSettings();
        } catch (Throwable e) {
            ZLog.d("DynamicPermissions", e.toString());
            try {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppEnvUtils.getAppContext().startActivity(intent);
            } catch (Throwable e2) {
                ZLog.d("DynamicPermissions", e2.toString());
            }
        }
    }

    private static void openVendorPermissionSettings() {
        // Maker checks run in this order and the first match wins; unmatched devices go straight
        // to the app details page.
        if (AppEnvUtils.isHuawei()) {
            openHuaweiPermissionSettings();
        } else if (AppEnvUtils.isXiaomi()) {
            openMiuiPermissionSettings();
        } else if (AppEnvUtils.isVivo()) {
            openVivoPermissionSettings();
        } else if (AppEnvUtils.isOppo()) {
            openColorOsPermissionSettings();
        } else {
            openAppDetailsSettings();
        }
    }

    /**
     * Tries the adapted intents for MIUI, otherwise known entries.
     */
    private static void openMiuiPermissionSettings() {
        List<CheckAdaptApi.AdaptAction> list = AdaptIntentManager.getInstance()
                .getActions(AdaptCategory.General);
        Context context = AppEnvUtils.getAppContext();
        // Adapted General actions are tried in list order, and the first that starts ends the
        // method; a failing one is logged and the next is tried. With none left, two security
        // center editor activities are tried, then the app details page.
        if (list != null && !list.isEmpty()) {
            for (CheckAdaptApi.AdaptAction adaptAction : list) {
                try {
                    Intent intent = new Intent(adaptAction.intentAction);
                    intent.setClassName(adaptAction.pkgName, adaptAction.className);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("extra_pkgname", context.getPackageName());
                    context.startActivity(intent);
                    return;
                } catch (Throwable e) {
                    ZLog.d("DynamicPermissions", e.toString());
                }
            }
        }
        try {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("extra_pkgname", context.getPackageName());
            context.startActivity(intent);
            return;
        } catch (Throwable e) {
            try {
                // AppPermissionsEditorActivity is tried only when starting
                // PermissionsEditorActivity throws.
                Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                intent.setClassName("com.miui.securitycenter",
                        "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("extra_pkgname", context.getPackageName());
                context.startActivity(intent);
                return;
            } catch (Throwable e2) {
                openAppDetailsSettings();
            }
        }
    }

    /**
     * Tries the adapted intents for HUAWEI, otherwise known entries.
     */
    private static void openHuaweiPermissionSettings() {
        List<CheckAdaptApi.AdaptAction> list = AdaptIntentManager.getInstance()
                .getActions(AdaptCategory.General);
        Context context = AppEnvUtils.getAppContext();
        // Adapted actions come first, as on MIUI. The fixed fallback passes the package from
        // AppEnvUtils.getPackageName() in extra_pkgname before the app details page is used.
        if (list != null && !list.isEmpty()) {
            for (CheckAdaptApi.AdaptAction adaptAction : list) {
                try {
                    Intent intent = new Intent(adaptAction.intentAction);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClassName(adaptAction.pkgName, adaptAction.className);
                    intent.putExtra("extra_pkgname", context.getPackageName());
                    context.startActivity(intent);
                    return;
                } catch (Throwable e) {
                    ZLog.d("DynamicPermissions", e.toString());
                }
            }
        }

        try {
            Intent intent = new Intent("android.permission.GRANT_RUNTIME_PERMISSIONS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("extra_pkgname", AppEnvUtils.getPackageName());
            intent.setComponent(new ComponentName("com.huawei.systemmanager",
                    "com.huawei.permissionmanager.ui.MainActivity"));
            context.startActivity(intent);
            return;
        } catch (Throwable e) {
            openAppDetailsSettings();
        }
    }

    /**
     * Tries the adapted intents for VIVO, otherwise known entries.
     */
    private static void openVivoPermissionSettings() {
        List<CheckAdaptApi.AdaptAction> list = AdaptIntentManager.getInstance()
                .getActions(AdaptCategory.General);
        Context context = AppEnvUtils.getAppContext();
        // Adapted actions come first. The fixed fallbacks pass the package under the packageName
        // key, try a vivo component and then a ColorOS safecenter one, and end at the app details
        // page.
        if (list != null && !list.isEmpty()) {
            for (CheckAdaptApi.AdaptAction adaptAction : list) {
                try {
                    Intent intent = new Intent(adaptAction.intentAction);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClassName(adaptAction.pkgName, adaptAction.className);
                    intent.putExtra("extra_pkgname", context.getPackageName());
                    context.startActivity(intent);
                    return;
                } catch (Throwable e) {
                    ZLog.d("DynamicPermissions", e.toString());
                }
            }
        }
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("packageName", AppEnvUtils.getPackageName());
            intent.setComponent(new ComponentName("com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.PurviewTabActivity"));
            context.startActivity(intent);
            return;
        } catch (Throwable e) {
            try {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("packageName", AppEnvUtils.getPackageName());
                intent.setComponent(new ComponentName("com.coloros.safecenter",
                        "com.coloros.safecenter.permission.PermissionManagerActivity"));
                context.startActivity(intent);
                return;
            } catch (Throwable e2) {
                openAppDetailsSettings();
            }
        }
    }

    /**
     * Tries the adapted intents for COLOROS, otherwise known entries.
     */
    private static void openColorOsPermissionSettings() {
        List<CheckAdaptApi.AdaptAction> list = AdaptIntentManager.getInstance()
                .getActions(AdaptCategory.General);
        Context context = AppEnvUtils.getAppContext();
        // Unlike the other vendor paths, adapted intents here carry no package extra; one fixed
        // component is tried before the app details page.
        if (list != null && !list.isEmpty()) {
            for (CheckAdaptApi.AdaptAction adaptAction : list) {
                try {
                    Intent intent = new Intent(adaptAction.intentAction);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClassName(adaptAction.pkgName, adaptAction.className);
                    context.startActivity(intent);
                    return;
                } catch (Throwable e) {
                    ZLog.d("DynamicPermissions", e.toString());
                }
            }
        }

        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(new ComponentName("com.coloros.safecenter",
                    "com.coloros.privacypermissionsentry.PermissionTopActivity"));
            context.startActivity(intent);
            return;
        } catch (Throwable e) {
            openAppDetailsSettings();
        }
    }

}
