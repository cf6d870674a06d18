/*
 * Process-wide singleton holding the event listener and activity holder that its getters hand out.
 * getInstance creates it on first use under the class lock.
 */
package com.velnetec.platform.zpush.internal;

import com.velnetec.platform.zpush.ActivityProvider;
import com.velnetec.platform.zpush.PushEventListener;

/**
 * 推送单例，持有外部配置与回调处理者
 */

public class PushRegistry {

    private static volatile PushRegistry instance;

    private PushEventListener config;

    private ActivityProvider.ActivityHolder statusCallback;

    private int retryCount = -1;

    private PushRegistry() {

    }

    public static synchronized PushRegistry getInstance() {
        if (instance == null) {
            instance = new PushRegistry();
        }
        return instance;
    }

    public PushEventListener getConfig() {
        return config;
    }

    public ActivityProvider.ActivityHolder getStatusCallback() {
        return statusCallback;
    }
}
