/*
 * Reads UsageStatsManager for three answers: whether this app holds usage access, which app last
 * came to the foreground today, and how long one package was in front today. Both event readers
 * walk a queryEvents stream that starts at local midnight (TimeUtils.toMillis(0, 0)). Any failure
 * to reach the service gives null events, which the loops treat as no events.
 */
package com.velnetec.edu.mate.usage;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.util.TimeUtils;

/**
 * Reads the foreground app from the usage stats (needs usage access).
 */
public class ForegroundApp {

    /**
     * This app's ApplicationInfo when usage access is granted, else null.
     */
    public static Object getAppInfo() {
        try {
            Context context = AppEnvUtils.getAppContext();
            ApplicationInfo info = context.getApplicationInfo();
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // checkOpNoThrow returns a mode instead of throwing; only MODE_ALLOWED counts, so
            // MODE_DEFAULT reads as not granted.
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, info.uid, context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED ? info : null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The latest move to the foreground since the start of today, or null.
     */
    public static UsageEvents.Event getLastEvent() {
        // The end of the range is exclusive, so now + 1 includes an event stamped exactly now.
        return lastForeground(startOfToday(), TimeUtils.now() + 1);
    }

    static long startOfToday() {
        return TimeUtils.toMillis(0, 0);
    }

    static UsageEvents.Event lastForeground(long begin, long end) {
        UsageEvents events = queryEvents(begin, end);
        UsageEvents.Event last = null;
        while (events != null && events.hasNextEvent()) {
            // A fresh Event on each pass, because getNextEvent fills the object it is given and
            // last keeps a reference to the match.
            UsageEvents.Event event = new UsageEvents.Event();
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                last = event;
            }
        }
        return last;
    }

    /**
     * Foreground time of pkg from the start of today until now: each visit lasts until the app
     * moves to the background or another app comes to the foreground.
     */
    static long usedToday(String pkg) {
        long now = TimeUtils.now();
        UsageEvents events = queryEvents(startOfToday(), now + 1);
        long used = 0;
        // Start time of the visit still open for pkg, or -1 while pkg is not on top.
        long since = -1;
        while (events != null && events.hasNextEvent()) {
            UsageEvents.Event event = new UsageEvents.Event();
            events.getNextEvent(event);
            boolean same = TextUtils.equals(pkg, event.getPackageName());
            int type = event.getEventType();
            if (type == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                // Another foreground event of pkg during an open visit does not restart it.
                if (same && since < 0) {
                    since = event.getTimeStamp();
                } else if (!same && since >= 0) {
                    used += event.getTimeStamp() - since;
                    since = -1;
                }
            } else if (type == UsageEvents.Event.MOVE_TO_BACKGROUND && same && since >= 0) {
                used += event.getTimeStamp() - since;
                since = -1;
            }
        }
        // A visit still open when the events run out counts up to now.
        if (since >= 0) {
            used += now - since;
        }
        return used;
    }

    private static UsageEvents queryEvents(long begin, long end) {
        try {
            UsageStatsManager manager = (UsageStatsManager) AppEnvUtils.getAppContext()
                    .getSystemService(Context.USAGE_STATS_SERVICE);
            return manager.queryEvents(begin, end);
        } catch (Throwable e) {
            return null;
        }
    }
}
