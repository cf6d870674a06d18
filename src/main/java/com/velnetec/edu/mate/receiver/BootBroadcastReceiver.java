/*
 * Logs every broadcast it receives with the current time. On boot completion it also logs the time
 * since boot, read from SystemClock.elapsedRealtimeNanos, in seconds and in milliseconds.
 */
package com.velnetec.edu.mate.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.velnetec.edu.mate.util.TimeUtils;
import com.velnetec.platform.log.ZLog;

import java.util.concurrent.TimeUnit;

/**
 * @ClassName BootBroadcastReceiver
 * @Description 广播接收
 */
public class BootBroadcastReceiver extends BroadcastReceiver {

    //开机完成时记录当前时间和开机时长
    @Override
    public void onReceive(Context context, Intent intent) {
        ZLog.info("BootBroadcastReceiver", intent.getAction() + "  nowTime:" + TimeUtils.now());
        if (TextUtils.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)) {
            ZLog.info("BootBroadcastReceiver", "nowTime:" + TimeUtils.now());
            ZLog.info("BootBroadcastReceiver", "boot time " + TimeUnit.NANOSECONDS.toSeconds(SystemClock.elapsedRealtimeNanos()));
            // The clock is read again here, so this value can differ slightly from the seconds
            // line. For example, 42,500,000,000 ns / 1,000,000 gives 42500 ms.
            ZLog.info("BootBroadcastReceiver", "boot time 1000000:  " + SystemClock.elapsedRealtimeNanos() / 1000000);
        }
    }
}
