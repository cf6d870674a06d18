/*
 * Declares a contract through which an implementer hands out an Activity.
 */
package com.velnetec.platform.zpush;

import android.app.Activity;

/**
 * Activity栈管理
 */
public interface ActivityProvider {
    /**
     * 获取栈顶构件
     */
    interface ActivityHolder {
        Activity getActivity();
    }
}
