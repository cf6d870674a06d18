/*
 * Wraps screen and keyboard actions that use the AppEnvUtils application context: going to the
 * home screen, starting an app's first launcher activity by package name, showing, hiding or
 * toggling the soft keyboard, and reading string resources. Home navigation is posted through
 * Scheduler. Launching resolves the package, queries its launcher activities and starts the first
 * one, and any failure is logged instead of thrown. showKeyboard and hideKeyboard share one cached
 * InputMethodManager.
 */
package com.velnetec.edu.mate.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.platform.common.scheduler.Scheduler;
import com.velnetec.platform.log.ZLog;

import java.util.List;

/**
 * @ClassName ViewUtils
 * @Description 视图处理工具
 */
public class ViewUtils {

    /**
     * 异步返回Home界面
     *
     */
    public static void goHomeAsync() {
        Scheduler.getInstance().post(() -> startHomeActivity());
    }

    /**
     * 返回Home主界面
     *
     */
    private static void startHomeActivity() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addCategory(Intent.CATEGORY_HOME);
        AppEnvUtils.getAppContext().startActivity(i);
    }

    /**
     * 打开一个第三方应用
     * @param packageName
     */
    public static void launchApp(String packageName) {
        // A package named "devices" returns without launching anything. TextUtils.equals also
        // accepts a null name without throwing.
        if (TextUtils.equals("devices", packageName)) {
            return;
        }
        try {
            // 根据包名起应用获取PackageManager信息
            PackageManager manager = AppEnvUtils.getAppContext().getPackageManager();
            // An uninstalled package makes this throw NameNotFoundException. The catch below logs
            // it, and nothing starts.
            PackageInfo packageInfo = manager.getPackageInfo(packageName, 0);
            // 通过Intent.CATEGORY_LAUNCHER查询获得该应用所有的Activity
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage(packageInfo.packageName);
            // 通过getPackageManager()的queryIntentActivities方法遍历
            List<ResolveInfo> resolveInfoList = manager.queryIntentActivities(intent, 0);
            // Only the first match is used. An empty list, such as for a package with no launcher
            // activity, makes next() throw, and the Throwable catch logs it.
            ResolveInfo resolveInfo = resolveInfoList.iterator().next();
            if (resolveInfo != null) {
                // 这里packageName就是上面传进来的包名。获得该应用的某一个activity.比如这里是拿到第一个activity
                String pkgName = resolveInfo.activityInfo.packageName;
                // 这里className表示入口Activity的名字
                String className = resolveInfo.activityInfo.name;
                //将包名和类名封装进intent,重新定向到新的activity
                Intent localIntent = new Intent(Intent.ACTION_MAIN);
                localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                localIntent.addCategory("android.intent.category.LAUNCHER");
                localIntent.setComponent(new ComponentName(pkgName, className));
                AppEnvUtils.getAppContext().startActivity(localIntent);
            }
        } catch (Throwable t) {
            ZLog.error("ViewUtils", t.toString());
        }
    }

    /**
     * 弹出某个EditText对应的键盘
     * @param et
     */
    public static void showKeyboard(View et) {
        if (et == null) {
            return;
        }

        // This call also fills the cached inputMethodManager field, which the next lines read
        // directly.
        if (getInputMethodManager() == null) {
            return;
        }
        et.requestFocus();
        inputMethodManager.showSoftInput(et, 0);
    }

    /**
     * 切换键盘的显现
     *
     */
    public static void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) AppEnvUtils.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Unlike the show and hide helpers, this looks up the InputMethodManager each time instead
        // of using the cached field.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * 隐藏某个EditText的键盘
     * @param editText
     */
    public static void hideKeyboard(View editText) {
        if (editText == null) {
            return;
        }
        if (getInputMethodManager() == null) {
            return;
        }
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * getInputMethodManager fills this on first use and reuses it afterward. It stays null only if
     * getSystemService returned null.
     */
    private static InputMethodManager inputMethodManager = null;

    /**
     * 获取输入法管理对象
     * @return
     */
    private static InputMethodManager getInputMethodManager() {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) AppEnvUtils.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        return inputMethodManager;
    }

    /**
     * 获取字符资源
     * @param id
     * @return
     */
    public static String getStringRes(int id) {
        return AppEnvUtils.getAppContext().getString(id);
    }
}
