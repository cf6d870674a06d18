/*
 * start registers one PhoneStateListener with TelephonyManager and sends each call-state change to
 * the callback; stop unregisters it with LISTEN_NONE. The listener field doubles as the running
 * flag, so start does nothing while running and stop does nothing when not started.
 */
package com.velnetec.edu.mate.util;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.platform.log.ZLog;

/**
 * Reports the phone's call state as idle or busy (ringing or in a call). The callback runs on the
 * thread that called start, which needs a Looper.
 */
public class PhoneStateMonitor {

    private final CallStateCallback stateCallback;
    private PhoneStateListener listener;

    public PhoneStateMonitor(CallStateCallback callback) {
        this.stateCallback = callback;
    }

    public void start() {
        if (listener != null) {
            return;
        }
        listener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                // Both RINGING and OFFHOOK reach onBusy; the phone number is not used.
                if (state == TelephonyManager.CALL_STATE_IDLE) {
                    stateCallback.onIdle();
                } else {
                    stateCallback.onBusy();
                }
            }
        };
        try {
            telephony().listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            ZLog.d("PhoneStateMonitor", e.toString());
            // Clearing the field after a failed listen lets a later start try again.
            listener = null;
        }
    }

    public void stop() {
        if (listener != null) {
            // LISTEN_NONE with the same listener object ends its updates.
            telephony().listen(listener, PhoneStateListener.LISTEN_NONE);
            listener = null;
        }
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) AppEnvUtils.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    public interface CallStateCallback {
        void onIdle();

        void onBusy();
    }
}
