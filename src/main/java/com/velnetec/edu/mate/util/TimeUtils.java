package com.velnetec.edu.mate.util;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Wall-clock helpers; the "today" values are computed in the default time zone on every call.
 */
public class TimeUtils {

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * True while the day that holds start has not ended yet (a lock taken for the rest of that day);
     * a start of 0 means no lock was taken.
     */
    public static boolean isWithinDayOf(long start) {
        long now = now();
        return 0 < start && start <= now && now < endOfDay(start);
    }

    /**
     * Midnight at the end of today.
     */
    public static long endOfDayMillis() {
        return endOfDay(now());
    }

    /**
     * Today at hour:minute.
     */
    public static long toMillis(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Start of the next whole minute, the first tick of a clock that changes once a minute.
     */
    public static long clockStartTime() {
        long minute = TimeUnit.MINUTES.toMillis(1);
        return (now() / minute + 1) * minute;
    }

    private static long endOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }
}
