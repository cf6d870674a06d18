/*
 * Checks that time with the screen off is left out of the day's device hours. With 30 seconds left
 * of the allowance, two minutes with the screen off bring no lock window, while one more minute
 * with the screen on does. The store is driven through DeviceControlStoreTest's shared helpers, so
 * the Flux looper and settle run before the rules are set.
 */
package com.velnetec.edu.mate.store;

import static com.velnetec.edu.mate.store.DeviceControlStoreTest.lockWindow;
import static com.velnetec.edu.mate.store.DeviceControlStoreTest.pass;
import static com.velnetec.edu.mate.store.DeviceControlStoreTest.rules;
import static com.velnetec.edu.mate.store.DeviceControlStoreTest.screen;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.gardatia.emm.framework.flux.Flux;
import com.velnetec.edu.mate.model.AppInfo;
import com.velnetec.edu.mate.util.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * The day's device hours count screen-on time only, through the screen receiver that
 * DeviceControlStore registers with ReceiverManager when the store hub starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTimeTest {

    @Test
    public void screenOffStopsCountingAndScreenOnCountsAgain() {
        ShadowSettings.setCanDrawOverlays(true);
        Flux.looper();
        DeviceControlStoreTest.settle();
        AppInfo.setFirstTime(TimeUtils.now());
        // Used time starts 30 seconds short of one hour. If the two screen-off minutes were
        // counted, the lock window would already be present at the first check.
        AppInfo.setUseTime(TimeUnit.HOURS.toMillis(1) - TimeUnit.SECONDS.toMillis(30));
        rules(1);
        screen(false);
        pass(Duration.ofMinutes(2));
        screen(true);
        assertNull(lockWindow());

        // One counted screen-on minute exceeds the 30 seconds left, so the lock window must now be
        // shown.
        pass(Duration.ofMinutes(1));
        assertNotNull(lockWindow());
    }
}
