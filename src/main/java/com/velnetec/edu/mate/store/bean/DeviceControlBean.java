/*
 * Models device-wide limits: a usage cap in hours plus restricted periods during which use is
 * blocked, the reverse of the allowed windows in AppAllowsBean. Both limits reduce to remaining
 * milliseconds, with -1 for no limit and 0 for blocked. remainingTime takes the tighter of the
 * two, and isNearLimit, isBlocked and buildHint read those values. Localized summary text comes
 * from the app context.
 */
package com.velnetec.edu.mate.store.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.config.AppEnvUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.CheckUpdateResult;

public class DeviceControlBean implements Parcelable {
    public static final long REMIND_THRESHOLD_MILLIS = TimeUnit.MINUTES.toMillis(10); //10m
    private final long hours;
    private final long limitMillis;
    /**
     * Restricted periods, kept by reference as given, or an empty list when null.
     */
    public final List<DeviceControlRange> ranges;

    public DeviceControlBean(long hours, List<DeviceControlRange> ranges) {
        this.hours = hours;
        limitMillis = TimeUnit.HOURS.toMillis(hours);
        if (ranges == null) {
            this.ranges = new ArrayList<>();
        } else {
            this.ranges = ranges;
        }
    }

    /**
     * Field order must match writeToParcel: long hours, range list, then limitMillis.
     */
    protected DeviceControlBean(Parcel in) {
        hours = in.readLong();
        //noinspection unchecked
        ranges = in.readArrayList(DeviceControlRange.class.getClassLoader());
        limitMillis = in.readLong();
    }

    public boolean hasLimit() {
        return 0 < hours || !ranges.isEmpty();
    }

    public long remainingTime(long usedTime, long now) {
        long remainingDuration = remainingDuration(usedTime);
        long rangeRemaining = rangeRemaining(now);
        // 0 from either side wins, -1 defers to the other side, and otherwise the smaller value is
        // returned.
        if (remainingDuration == 0 || rangeRemaining == 0) return 0;

        if (remainingDuration == -1) return rangeRemaining;
        if (rangeRemaining == -1) return remainingDuration;
        return remainingDuration >= rangeRemaining ? rangeRemaining : remainingDuration;
    }

    private long remainingDuration(long usedTime) {
        // Only exactly 0 hours means no cap; a negative value makes limitMillis negative, so the
        // result clamps to 0.
        if (hours == 0) return -1;
        long remaining = limitMillis - usedTime;
        return remaining <= 0 ? 0 : remaining;
    }

    private long rangeRemaining(long now) {
        if (ranges.isEmpty()) return -1;
        //处于限制时段内返回0，否则返回距最近一个时段开始的时间
        long remaining = -1;
        // Example with periods 12:00-13:00 and 21:00-24:00: 11:30 gives 30 min, 13:30 gives 7.5 h,
        // and 23:00 gives 0. At exactly 12:00 the exclusive bounds skip the first period, giving 9
        // h. Once every period has started today, the result is -1.
        for (DeviceControlRange range : ranges) {
            if (range.containsTime(now)) {
                return 0;
            }
            long current = range.remainingInRange(now);
            if (current <= 0) continue;
            if (remaining == -1 || current < remaining) {
                remaining = current;
            }
        }
        return remaining;
    }

    public boolean isNearLimit(long usedTime, long now) {
        long remaining = remainingTime(usedTime, now);
        // Includes 0, so a blocked device also reports near its limit; with no limits
        // remainingTime is -1 and this is false.
        return remaining != -1 && remaining <= REMIND_THRESHOLD_MILLIS;
    }

    public boolean isBlocked(long usedTime, long now) {
        return remainingTime(usedTime, now) == 0;
    }


    public String buildHint(long usedTime, long now) {
        long remainingDuration = remainingDuration(usedTime);
        long rangeRemaining = rangeRemaining(now);
        String phone = AppEnvUtils.getAppContext().getString(R.string.phone);

        // The cap hint needs a running cap with no upcoming period or one that starts later.
        // Otherwise, including while inside a period, the period hint is used, with the phone
        // string in place of an app name.
        if (remainingDuration > 0 && (rangeRemaining < 0 || remainingDuration < rangeRemaining)) {
            String format = AppEnvUtils.getAppContext().getString(R.string.countdown_use_hint);
            return String.format(format, phone, hours);
        } else {
            String format = AppEnvUtils.getAppContext().getString(R.string.countdown_range_hint);
            return String.format(format, phone);
        }
    }

    public String describeDuration() {
        if (hours == 0)
            return String.format(AppEnvUtils.getAppContext().getString(R.string.use_duration), AppEnvUtils.getAppContext().getString(R.string.unlimited));
        return String.format(AppEnvUtils.getAppContext().getString(R.string.use_duration), String.valueOf(hours) + AppEnvUtils.getAppContext().getString(R.string.hour));
    }

    public boolean hasRanges() {
        return !ranges.isEmpty();
    }

    public boolean isBlockedByRange(long now) {
        // True only while now is strictly inside a period.
        return rangeRemaining(now) == 0;
    }

    public String describeRanges() {
        StringBuilder sb = new StringBuilder();
        sb.append(AppEnvUtils.getAppContext().getString(R.string.limit_range));
        // Summarises by the number of periods rather than listing their times.
        if (ranges.isEmpty()) {
            sb.append(AppEnvUtils.getAppContext().getString(R.string.no));
        } else {
            sb.append(ranges.size());
            sb.append(AppEnvUtils.getAppContext().getString(R.string.individual));
        }
        return sb.toString();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(hours);
        dest.writeList(ranges);
        dest.writeLong(limitMillis);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DeviceControlBean> CREATOR = new Creator<DeviceControlBean>() {
        @Override
        public DeviceControlBean createFromParcel(Parcel in) {
            return new DeviceControlBean(in);
        }

        @Override
        public DeviceControlBean[] newArray(int size) {
            return new DeviceControlBean[size];
        }
    };

    public static class DeviceControlRange extends ControlRange {

        public static final Creator<DeviceControlRange> CREATOR = new Creator<DeviceControlRange>() {
            @Override
            public DeviceControlRange createFromParcel(Parcel in) {
                return new DeviceControlRange(in);
            }

            @Override
            public DeviceControlRange[] newArray(int size) {
                return new DeviceControlRange[size];
            }
        };

        public DeviceControlRange(CheckUpdateResult.Range range) {
            super(range.fromHour, range.fromMin, range.toHour, range.toMin);
        }

        protected DeviceControlRange(Parcel in) {
            super(in);
        }

        public long remainingInRange(long now) {
            // Time until the period begins; zero or negative once it has started, which
            // rangeRemaining skips.
            return getStartMillis() - now;
        }

    }
}
