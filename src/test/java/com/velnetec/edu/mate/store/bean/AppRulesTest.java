/*
 * Pins the edge behaviour of AppAllowsBean and AppAllowConfig: the daily usage cap, allowed time
 * ranges, how the two combine, and how the config treats banned, limited, unlimited, null and
 * unknown entries. Every test runs at 12:00 on a fixed day set through SystemClock in setUp.
 * TimeUtils is instrumented so its now() reads that clock, which makes a range ending at 12:05
 * exactly five minutes away.
 */
package com.velnetec.edu.mate.store.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.util.ArrayMap;

import com.velnetec.edu.mate.util.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit.CheckUpdateResult;

/**
 * The app rules' decisions at their edges, at 12:00 on a fixed day (TimeUtils runs on Robolectric's clock).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.velnetec.edu.mate.util.TimeUtils")
public class AppRulesTest {

    private static final long MIN = TimeUnit.MINUTES.toMillis(1);
    private long now;

    @Before
    public void noon() {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds, so the clock sits exactly at 12:00:00.000
        // and remaining times compare exactly.
        calendar.clear();
        calendar.set(2024, Calendar.JUNE, 3, 12, 0);
        SystemClock.setCurrentTimeMillis(calendar.getTimeInMillis());
        // now is read back through TimeUtils so the tests pass the same value the beans compare
        // against.
        now = TimeUtils.now();
    }

    /**
     * Builds a range from hour and minute strings as CheckUpdateResult carries them, so parsing
     * those strings is covered too.
     */
    private static AppAllowsBean.AppControlRange range(String fromHour, String fromMin, String toHour, String toMin) {
        CheckUpdateResult.Range range = new CheckUpdateResult.Range();
        range.fromHour = fromHour;
        range.fromMin = fromMin;
        range.toHour = toHour;
        range.toMin = toMin;
        return new AppAllowsBean.AppControlRange(range);
    }

    private static AppAllowsBean bean(int hours, AppAllowsBean.AppControlRange... ranges) {
        // hours is the daily cap; 0 means no cap, as the none cases show.
        return new AppAllowsBean(hours, Arrays.asList(ranges));
    }

    @Test
    public void usageCapWarnsTenMinutesAheadAndBlocksWhenUsedUp() {
        AppAllowsBean oneHour = bean(1);
        // With a one-hour cap the warning starts at exactly 50 minutes used, ten minutes before
        // the limit, and blocking starts at exactly 60.
        assertFalse(oneHour.isNearLimit(50 * MIN - 1, now));
        assertTrue(oneHour.isNearLimit(50 * MIN, now));
        assertFalse(oneHour.isBlocked(60 * MIN - 1, now));
        assertTrue(oneHour.isBlocked(60 * MIN, now));

        AppAllowsBean none = bean(0);
        // A zero cap neither warns nor blocks, even after 20 hours of use.
        assertFalse(none.isNearLimit(20 * 60 * MIN, now));
        assertFalse(none.isBlocked(20 * 60 * MIN, now));
    }

    @Test
    public void allowedRangesExcludeTheirBoundsAndTheSoonestEndWins() {
        // An allowed range of 11:00 to 12:05 at noon leaves 5 minutes, which already falls within
        // the warning window.
        assertEquals(5 * MIN, bean(0, range("11", "00", "12", "05")).remainingTime(0, now));
        assertTrue(bean(0, range("11", "00", "12", "05")).isNearLimit(0, now));
        // a range starting or ending exactly now does not hold now
        assertTrue(bean(0, range("12", "00", "13", "00")).isBlocked(0, now));
        assertTrue(bean(0, range("10", "00", "12", "00")).isBlocked(0, now));
        assertTrue(bean(0, range("13", "00", "14", "00")).isBlockedByRange(now));
        // 24:00 is the end of the day
        assertEquals(12 * 60 * MIN, bean(0, range("08", "00", "24", "00")).remainingTime(0, now));
        // With ranges ending at 12:30 and 12:05, the earlier end gives 5 minutes.
        assertEquals(5 * MIN, bean(0, range("11", "30", "12", "30"), range("11", "00", "12", "05")).remainingTime(0, now));
    }

    @Test
    public void capAndRangesTogether() {
        // either one used up blocks
        assertTrue(bean(1, range("08", "00", "24", "00")).isBlocked(60 * MIN, now));
        assertTrue(bean(5, range("13", "00", "14", "00")).isBlocked(0, now));
        // the one that ends first sets the time left and the hint
        AppAllowsBean capFirst = bean(1, range("11", "00", "12", "08"));
        // The cap leaves 60 - 55 = 5 minutes and the range ending at 12:08 leaves 8, so the cap
        // wins with 5 and hint code 100; with the range ending at 12:03, the range wins with 3 and
        // code 101.
        assertEquals(5 * MIN, capFirst.remainingTime(55 * MIN, now));
        assertEquals(100, (int) capFirst.buildHint("Game", 55 * MIN, now).second);
        AppAllowsBean rangeFirst = bean(1, range("11", "00", "12", "03"));
        assertEquals(3 * MIN, rangeFirst.remainingTime(55 * MIN, now));
        assertEquals(101, (int) rangeFirst.buildHint("Game", 55 * MIN, now).second);
    }

    @Test
    public void configBlocksBannedAppsAndListsBothKinds() {
        Map<String, AppAllowsBean> allows = new ArrayMap<>();
        allows.put("limited", bean(1));
        allows.put("free", bean(0));
        allows.put("empty", null);
        // banned is on the banned list, and the allow map holds a limited entry, an unlimited
        // entry and a null entry.
        AppAllowConfig config = new AppAllowConfig(Collections.singletonList("banned"), allows);

        assertTrue(config.isBlocked("banned", 0, now));
        assertTrue(config.isBlocked("limited", 60 * MIN, now));
        assertTrue(config.isNearLimit("limited", 55 * MIN, now));
        assertFalse(config.isBlocked("free", 24 * 60 * MIN, now));
        // A null entry or an unknown package blocks nothing; isListed is true for banned and
        // allowed packages and false for unknown ones.
        assertFalse(config.isBlocked("empty", 0, now));
        assertFalse(config.isNearLimit("empty", 0, now));
        assertFalse(config.isBlocked("other", 0, now));
        assertTrue(config.isListed("banned") && config.isListed("free"));
        assertFalse(config.isListed("other"));
        // Null lists give a config with no rules rather than an exception.
        assertFalse(new AppAllowConfig(null, null).hasAnyRules());
    }
}
