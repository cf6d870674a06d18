package com.velnetec.edu.mate.store.usage;

import android.os.SystemClock;

import com.velnetec.edu.mate.model.AppInfo;
import com.velnetec.edu.mate.util.TimeUtils;

/**
 * Screen-on time today: the screen turning on starts it, turning off stops it. The time is kept in
 * AppInfo's use time; its first time marks the day it belongs to, and a new day starts from zero.
 */
public class DeviceUseTimer {

    /**
     * elapsedRealtime where the part not yet counted in began, -1 while the screen is off.
     */
    private long startTime = -1;

    public synchronized void start() {
        if (startTime == -1) {
            startTime = SystemClock.elapsedRealtime();
        }
    }

    public synchronized void stop() {
        if (startTime != -1) {
            getUsageMillis();
            startTime = -1;
        }
    }

    /**
     * Today's screen-on time, the running part included.
     */
    public synchronized long getUsageMillis() {
        long now = TimeUtils.now();
        long today = TimeUtils.toMillis(0, 0);
        if (AppInfo.getFirstTime() < today) {
            AppInfo.setFirstTime(now);
            AppInfo.setUseTime(0);
        }
        long used = AppInfo.getUseTime();
        if (startTime != -1) {
            long elapsed = SystemClock.elapsedRealtime();
            // A part that began before midnight counts from midnight only.
            used += Math.min(elapsed - startTime, now - today);
            AppInfo.setUseTime(used);
            startTime = elapsed;
        }
        return used;
    }
}
