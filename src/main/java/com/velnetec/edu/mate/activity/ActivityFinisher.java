/*
 * Finishes each Activity the process still tracks by reading ActivityThread's internal activity
 * table through reflection. It gets the current ActivityThread, reads its mActivities map, unwraps
 * every record's activity field, invokes finish or finishAndRemoveTask on each, then clears the
 * map. The returned int packs two counts, or is -9 if the reflective setup fails.
 */
package com.velnetec.edu.mate.activity;

import android.app.Activity;
import android.os.Build;

import com.velnetec.platform.log.ZLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Finishes all current Activities in the process.
 */
public class ActivityFinisher {

    public static int finishAllActivities() {
        try {
            Field activityField;
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThreadMethod = activityThreadClass.getDeclaredMethod("currentActivityThread");
            Object activityThreadObj = currentActivityThreadMethod.invoke(activityThreadClass);
            Field mActivitiesField = activityThreadObj.getClass().getDeclaredField("mActivities");
            mActivitiesField.setAccessible(true);
            Map<?, ?> mActivitiesObj = (Map<?, ?>) mActivitiesField.get(activityThreadObj);
            // An absent or empty table returns 0 before any record lookup is made.
            if (null == mActivitiesObj || mActivitiesObj.size() <= 0) {
                return 0;
            }
            Class<?> activityClientRecordClass = Class.forName("android.app.ActivityThread$ActivityClientRecord");
            activityField = activityClientRecordClass.getDeclaredField("activity");
            activityField.setAccessible(true);

            // Below API 21 plain finish is used; from 21 on, finishAndRemoveTask also removes the
            // task.
            int methodVersion = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ?
                    Build.VERSION_CODES.JELLY_BEAN_MR2 : Build.VERSION_CODES.LOLLIPOP;
            //noinspection ConstantConditions
            String methodName = methodVersion < Build.VERSION_CODES.LOLLIPOP ?
                    "finish" : "finishAndRemoveTask";
            Method finishMethod = Activity.class.getDeclaredMethod(methodName);
            int ret = 0;
            for (Map.Entry<?, ?> entry : mActivitiesObj.entrySet()) {
                try {
                    Object obj = entry.getValue();
                    Activity activity = (Activity) activityField.get(obj);
                    if (!activity.isFinishing()) {
                        finishMethod.invoke(activity);
                    }
                    // Counted even if the activity was already finishing; a record that throws is
                    // logged and not counted.
                    ++ret;
                } catch (Throwable e) {
                    ZLog.error("EmmActivityManager", e.toString());
                }
            }
            // The map size goes in bits 12 and up and the handled count in the low bits: three
            // records, all handled, give 3 | (3 << 12) = 12291.
            ret = ret | (mActivitiesObj.size() << 12);
            mActivitiesObj.clear();
            return ret;
        } catch (Throwable e) {
            ZLog.error("EmmActivityManager", e.toString());
        }
        return -9; // fail
    }
}
