/*
 * Shows toasts from any thread. Callers already on the main looper show the toast directly, while
 * other threads post the same work to a main-looper Handler. The resource variants look up a
 * string id and show it with LENGTH_SHORT.
 */
package com.velnetec.edu.mate.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * @ClassName ToastUtils
 * @Description 弹出 Toast 提示
 */
public class ToastUtils {

    public static void showToast(final Context context, final String msg, final int duration) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // 如果当前是UI线程，直接吐司对象
            Toast.makeText(context, msg, duration).show();
        } else {
            // 如果当前不是UI线程，通过Handler转到UI线程。
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Runs later on the main thread, after showToast has returned. The parameters
                    // are final so the anonymous Runnable can capture them.
                    Toast.makeText(context, msg, duration).show();
                }
            });
        }
    }

    public static void showToastRes(Context context, int resourceId) {
        showToast(context, context.getString(resourceId), Toast.LENGTH_SHORT);
    }

    public static void showResMessage(Context context, int resId) {
        showToastRes(context, resId);
    }
}
