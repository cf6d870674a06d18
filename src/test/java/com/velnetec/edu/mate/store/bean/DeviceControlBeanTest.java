/*
 * Pins DeviceControlBean's edges: a daily device-hours cap, a banned time range, and both
 * together, where the nearer one sets the time left and the hint text. The cap test uses
 * TimeUtils.now(), since only used time matters there. The range tests build fixed clock times
 * with TimeUtils.toMillis.
 */
package com.velnetec.edu.mate.store.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.util.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import retrofit.CheckUpdateResult;

/**
 * DeviceControlBean's decisions at their edges: the day's hours, a banned range, and both.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlBeanTest {

    private static final long HOUR = TimeUnit.HOURS.toMillis(1);
    /**
     * Taken from the bean itself, so the edge cases are computed from the bean's own threshold
     * rather than a copied number.
     */
    private static final long TEN_MINUTES = DeviceControlBean.REMIND_THRESHOLD_MILLIS;

    @Test
    public void theDaysHoursBlockWhenUsedUpAndRemindTenMinutesBefore() {
        DeviceControlBean bean = new DeviceControlBean(2, null);
        long now = TimeUtils.now();
        assertTrue(bean.hasLimit());
        assertFalse(bean.isBlocked(2 * HOUR - 1, now));
        assertTrue(bean.isBlocked(2 * HOUR, now));
        // With a 2-hour cap the reminder starts at exactly 2 hours minus the threshold, and
        // blocking at exactly 2 hours.
        assertTrue(bean.isNearLimit(2 * HOUR - TEN_MINUTES, now));
        assertFalse(bean.isNearLimit(2 * HOUR - TEN_MINUTES - 1, now));

        DeviceControlBean none = new DeviceControlBean(0, null);
        assertFalse(none.hasLimit());
        assertFalse(none.isBlocked(24 * HOUR, now));
        assertFalse(none.isNearLimit(24 * HOUR, now));
    }

    @Test
    public void aBannedRangeBlocksInsideItsBoundsAndRemindsBeforeItStarts() {
        DeviceControlBean bean = new DeviceControlBean(0, Collections.singletonList(range("12", "00", "13", "30")));
        long start = TimeUtils.toMillis(12, 0);
        long end = TimeUtils.toMillis(13, 30);
        assertTrue(bean.hasLimit());
        // A banned range blocks only strictly inside its bounds: not at 12:00 or at 13:30, but
        // from 1 ms after 12:00 to 1 ms before 13:30.
        assertFalse(bean.isBlocked(0, start));
        assertTrue(bean.isBlocked(0, start + 1));
        assertTrue(bean.isBlockedByRange(end - 1));
        assertFalse(bean.isBlocked(0, end));
        // The reminder starts exactly one threshold before the range begins, and it is off once
        // the range has ended.
        assertTrue(bean.isNearLimit(0, start - TEN_MINUTES));
        assertFalse(bean.isNearLimit(0, start - TEN_MINUTES - 1));
        assertFalse(bean.isNearLimit(0, end + 1));

        // A range ending at 24:00 runs to the end of the day, so the last millisecond before
        // endOfDayMillis is blocked.
        DeviceControlBean night = new DeviceControlBean(0, Collections.singletonList(range("22", "00", "24", "00")));
        assertTrue(night.isBlocked(0, TimeUtils.endOfDayMillis() - 1));
    }

    @Test
    public void theNearerRuleDecidesTheTimeLeftAndTheHint() {
        long now = TimeUtils.toMillis(12, 0);
        DeviceControlBean bean = new DeviceControlBean(1, Arrays.asList(range("12", "05", "13", "00")));
        // At 12:00 with the range starting at 12:05: 8 minutes of the hour left gives 5 because
        // the range is nearer, and 3 minutes left gives 3 because the cap is nearer.
        assertEquals(TimeUnit.MINUTES.toMillis(5), bean.remainingTime(HOUR - TimeUnit.MINUTES.toMillis(8), now));
        assertEquals(TimeUnit.MINUTES.toMillis(3), bean.remainingTime(HOUR - TimeUnit.MINUTES.toMillis(3), now));

        String phone = AppEnvUtils.getAppContext().getString(R.string.phone);
        // The hint follows the nearer rule: the range hint when the range is nearer, and the use
        // hint formatted with the phone string and 1 when the cap is nearer.
        assertEquals(String.format(AppEnvUtils.getAppContext().getString(R.string.countdown_range_hint), phone),
                bean.buildHint(HOUR - TimeUnit.MINUTES.toMillis(8), now));
        assertEquals(String.format(AppEnvUtils.getAppContext().getString(R.string.countdown_use_hint), phone, 1L),
                bean.buildHint(HOUR - TimeUnit.MINUTES.toMillis(3), now));
    }

    private static DeviceControlBean.DeviceControlRange range(String fromHour, String fromMin, String toHour, String toMin) {
        CheckUpdateResult.Range range = new CheckUpdateResult.Range();
        range.fromHour = fromHour;
        range.fromMin = fromMin;
        range.toHour = toHour;
        range.toMin = toMin;
        return new DeviceControlBean.DeviceControlRange(range);
    }
}
