/*
 * Dialog whose show and dismiss can be called from any thread. Off the main looper they are posted
 * through Scheduler; on it they run directly. Both skip the call when the dialog's context, or the
 * base of a wrapping context, is a finishing Activity, and both swallow any exception from the
 * platform call.
 */
package com.velnetec.edu.mate.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import com.velnetec.platform.common.scheduler.Scheduler;

public class SafeDialog extends Dialog {

    public SafeDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void show() {
        // Comparing loopers tells whether the caller is already on the main thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            showSafely();
        } else {
            Scheduler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    showSafely();
                }
            });
        }
    }

    @Override
    public void dismiss() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            dismissSafely();
        } else {
            Scheduler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    dismissSafely();
                }
            });
        }
    }

    private void showSafely() {
        if (isActivityFinishing(getContext()))
            return;
        try {
            super.show();
        } catch (Throwable th) {
            //no-op
        }
    }

    private void dismissSafely() {
        if (isActivityFinishing(getContext()))
            return;
        try {
            super.dismiss();
        } catch (Throwable th) {
            //no-op
        }
    }

    /**
     * Looks through at most one ContextWrapper layer; any deeper nesting returns false.
     */
    private boolean isActivityFinishing(Context context) {
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing())
                return true;
        } else if (context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
            if (context instanceof Activity) {
                if (((Activity) context).isFinishing())
                    return true;
            }
        }
        return false;
    }
}
