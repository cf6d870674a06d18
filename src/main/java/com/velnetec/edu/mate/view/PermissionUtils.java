/*
 * Checks whether the app may draw over other apps.
 */
package com.velnetec.edu.mate.view;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;

import com.velnetec.edu.mate.config.AppEnvUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PermissionUtils {

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static boolean hasOverlayPermission(Context context) {
		try {
			// From Android M the public Settings.canDrawOverlays answers, except when the vendor
			// check in AppEnvUtils is true; older releases and that vendor use the AppOpsManager
			// path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !AppEnvUtils.isMeizu())
				return Settings.canDrawOverlays(context);

			AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			Class clazz = AppOpsManager.class;
			Class[] types = new Class[]{int.class, int.class, String.class};
			Object[] args = new Object[3];
			// Reads the OP_SYSTEM_ALERT_WINDOW constant and the checkOp(int, int, String) method
			// by reflection; only MODE_ALLOWED counts as permitted.
			Field fieldOp = clazz.getField("OP_SYSTEM_ALERT_WINDOW");
			args[0] = fieldOp.getInt(manager);
			args[1] = Binder.getCallingUid();
			args[2] = context.getPackageName();
			Method method = clazz.getDeclaredMethod("checkOp", types);
			return (int) method.invoke(manager, args) == AppOpsManager.MODE_ALLOWED;
		} catch (Throwable th) {
			th.printStackTrace();
		}
		return false;
	}
}
