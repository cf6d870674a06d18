/*
 * Models one app's allowance: a usage cap in whole hours plus optional allowed time windows. Each
 * limit reduces to remaining milliseconds, with -1 for no limit and 0 for exhausted. remainingTime
 * combines the two, and isNearLimit and isBlocked build on it, while buildHint compares the two
 * raw values to choose a message. Instances are passed through Parcel.
 */
package com.velnetec.edu.mate.store.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.config.AppEnvUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.CheckUpdateResult;

public class AppAllowsBean implements Parcelable {
    public static final long REMIND_THRESHOLD_MILLIS = TimeUnit.MINUTES.toMillis(10); //10m
    public final int hours;
    /**
     * A cap of 0 hours or less makes this non-positive, which remainingDuration reads as no cap.
     */
    private final long limitMillis;
    /**
     * Kept by reference as given, or an empty list when null, so loops need no null check.
     */
    private final List<AppControlRange> ranges;


    public AppAllowsBean(int hours, List<AppControlRange> ranges) {
        this.hours = hours;
        this.limitMillis = TimeUnit.HOURS.toMillis(hours);
        if (ranges == null) {
            this.ranges = new ArrayList<>();
        } else {
            this.ranges = ranges;
        }
    }

    /**
     * Must read in the order writeToParcel writes: int hours, range list, then limitMillis.
     */
    protected AppAllowsBean(Parcel in) {
        hours = in.readInt();
        //noinspection unchecked
        ranges = in.readArrayList(AppControlRange.class.getClassLoader());
        limitMillis = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(hours);
        dest.writeList(ranges);
        dest.writeLong(limitMillis);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AppAllowsBean> CREATOR = new Creator<AppAllowsBean>() {
        @Override
        public AppAllowsBean createFromParcel(Parcel in) {
            return new AppAllowsBean(in);
        }

        @Override
        public AppAllowsBean[] newArray(int size) {
            return new AppAllowsBean[size];
        }
    };

    //时间限定
    private long remainingDuration(long usedTime) {
        if (limitMillis <= 0) return -1;
        long remaining = limitMillis - usedTime;
        // Clamped at 0, e.g. a 2 h cap with 2.5 h used gives 0 rather than a negative value.
        return remaining <= 0 ? 0 : remaining;
    }

    /**
     * Windows are allowed periods. The result is the shortest time left in any window containing
     * now, and 0 (blocked) when now lies in none, since 0 is also the loop's not-found marker.
     */
    private long rangeRemaining(long now) {
        if (ranges.isEmpty()) return -1;
        long remaining = 0;
        for (AppControlRange range : ranges) {
            if (range.containsTime(now)) {
                long current = range.remainingInRange(now);
                if (current < 0) continue;
                if (remaining == 0 || current < remaining) {
                    remaining = current;
                }
            }
        }
        return remaining;
    }

    //获取可以打开APP的剩余时间
    public long remainingTime(long usedTime, long now) {
        long remainingDuration = remainingDuration(usedTime);
        long rangeRemaining = rangeRemaining(now);
        // Either side at 0 blocks, -1 defers to the other side, and both -1 gives -1. Example: a 2
        // h cap with 90 min used gives 30 min, and a 08:00-21:00 window at 20:50 gives 10 min, so
        // 10 min is returned.
        if (remainingDuration == 0 || rangeRemaining == 0) return 0;

        if (remainingDuration == -1) return rangeRemaining;
        if (rangeRemaining == -1) return remainingDuration;
        return remainingDuration >= rangeRemaining ? rangeRemaining : remainingDuration;
    }

    public boolean isNearLimit(long usedTime, long now) {
        long remaining = remainingTime(usedTime, now);
        // Includes 0, so a blocked app also counts as near its limit.
        return remaining != -1 && remaining <= REMIND_THRESHOLD_MILLIS;
    }

    public boolean isBlocked(long usedTime, long now) {
        long remaining = remainingTime(usedTime, now);
        return remaining != -1 && remaining == 0;
    }

    public String describeDuration() {
        if (hours == 0)
            return String.format(AppEnvUtils.getAppContext().getString(R.string.use_duration), AppEnvUtils.getAppContext().getString(R.string.unlimited));
        return String.format(AppEnvUtils.getAppContext().getString(R.string.use_duration), String.valueOf(hours) + AppEnvUtils.getAppContext().getString(R.string.hour));
    }

    public String describeRanges() {
        StringBuilder sb = new StringBuilder();
        sb.append(AppEnvUtils.getAppContext().getString(R.string.allows_range));
        if (ranges == null || ranges.isEmpty()) {
            sb.append(AppEnvUtils.getAppContext().getString(R.string.no));
        } else {
            for (ControlRange range : ranges) {
                sb.append(range.getStartText());
                sb.append("-");
                sb.append(range.getEndText());
            }
        }
        return sb.toString();
    }


    //剩余时间提示
    public Pair<String, Integer> buildHint(String appName, long usedTime, long now) {
        long remainingDuration = remainingDuration(usedTime);
        long rangeRemaining = rangeRemaining(now);

        // The duration hint (code 100) needs a running cap with no window ending sooner.
        // Otherwise, including an absent or used-up cap, the window hint (code 101) is returned,
        // e.g. 30 min of cap against 10 min of window gives 101.
        if (remainingDuration > 0 && (rangeRemaining < 0 || remainingDuration < rangeRemaining)) {
            String format = AppEnvUtils.getAppContext().getString(R.string.countdown_use_hint);
            String hint = String.format(format, appName, hours);
            return new Pair<>(hint, 100);
        } else {
            String format = AppEnvUtils.getAppContext().getString(R.string.countdown_range_hint);
            String hint = String.format(format, appName);
            return new Pair<>(hint, 101);
        }
    }

    public boolean isBlockedByRange(long now) {
        // With no windows rangeRemaining is -1, so this is false; it is true when now lies outside
        // every window.
        return rangeRemaining(now) == 0;
    }

    public static class AppControlRange extends ControlRange {
        public AppControlRange(CheckUpdateResult.Range range) {
            super(range.fromHour, range.fromMin, range.toHour, range.toMin);
        }

        protected AppControlRange(Parcel in) {
            super(in);
        }

        public static final Creator<AppControlRange> CREATOR = new Creator<AppControlRange>() {
            @Override
            public AppControlRange createFromParcel(Parcel in) {
                return new AppControlRange(in);
            }

            @Override
            public AppControlRange[] newArray(int size) {
                return new AppControlRange[size];
            }
        };

        /**
         * Time until the window closes; positive whenever containsTime(now) holds.
         */
        public long remainingInRange(long now) {
            return getEndMillis() - now;
        }
    }
}
