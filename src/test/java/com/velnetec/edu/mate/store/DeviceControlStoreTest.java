/*
 * Drives DeviceControlStore through cached server rules, screen broadcasts, use time and call
 * state, and reads the lock and countdown overlays from the shadow window manager. Before each
 * test, setUp re-registers the store's screen receiver with the current Application, clears the
 * rules and resets first-use time, use time and app locks between a screen-off and a screen-on.
 * Each test sets the day's use time and then calls rules(maxHour, range), which writes a server
 * response and posts ClientConfigStore. tearDown clears the rules again and drains the loopers, so
 * no lock or queued task outlives the test.
 */
package com.velnetec.edu.mate.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardatia.emm.framework.flux.Flux;
import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.activity.DevicesLimitActivity;
import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.model.AppInfo;
import com.velnetec.edu.mate.model.AppLockManager;
import com.velnetec.edu.mate.receiver.ReceiverCategory;
import com.velnetec.edu.mate.receiver.ReceiverManager;
import com.velnetec.edu.mate.util.DateNames;
import com.velnetec.edu.mate.util.TimeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The phone-wide rules as DeviceControlStore enforces them: the lock past the day's hours or in a
 * banned range, the countdown, calling the parent, and new rules (the screen: ScreenTimeTest).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlStoreTest {

    private static final long HOUR = TimeUnit.HOURS.toMillis(1);
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Overlays are allowed by default; one test turns them off to get the lock as an activity.
        ShadowSettings.setCanDrawOverlays(true);
        Flux.looper();
        settle();
        // Must come before the screen broadcasts below, or they would not reach the store's
        // receiver.
        screenReceiverOnThisApp();
        // Clears any limit first, so no lock forms while the counters are reset.
        rules(0);
        screen(false);
        AppInfo.setFirstTime(TimeUtils.now());
        AppInfo.setUseTime(0);
        AppLockManager.clear();
        // The screen comes back on only after the counters are reset.
        screen(true);
    }

    /**
     * Leaves no lock and nothing queued on the main thread: the Scheduler outlives the test's
     * main looper, which Robolectric empties between tests.
     */
    @After
    public void tearDown() throws Exception {
        rules(0);
        // Waits in real time, not looper time, before the final settle.
        Thread.sleep(400);
        settle();
    }

    @Test
    public void pastTheHoursTheLockShowsNameDateAndRules() {
        // A full hour used against maxHour 1 puts the device past its hours.
        AppInfo.setUseTime(HOUR);
        // A range away from now, so only the hours cause the lock and the range is not marked.
        String[] range = rangeAwayFromNow();
        rules(1, range);

        View lock = lockWindow();
        assertNotNull(lock);
        assertEquals("Kiki", text(lock, R.id.devices_limit_kid_name));
        assertEquals("555-0101", text(lock, R.id.parent_tel));
        Date now = new Date(TimeUtils.now());
        // Formatted with the default locale and the same clock, so the expected text matches the
        // lock's.
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(now), text(lock, R.id.hour_min));
        assertEquals(DateNames.weekOf(now), text(lock, R.id.devices_limit_week));
        assertEquals(new SimpleDateFormat(app.getString(R.string.devices_limit_M_d), Locale.getDefault()).format(now),
                text(lock, R.id.month_day));
        assertEquals(app.getString(R.string.use_duration, "1" + app.getString(R.string.hour)), text(lock, R.id.max_time));
        ViewGroup ranges = lock.findViewById(R.id.ranges);
        assertEquals(1, ranges.getChildCount());
        // The range reads fromHour:fromMin-toHour:toMin, for example 00:00-00:30.
        assertEquals(range[0] + ":" + range[1] + "-" + range[2] + ":" + range[3],
                ((TextView) ranges.getChildAt(0)).getText().toString().trim());
    }

    @Test
    public void aBannedRangeHoldingNowLocksAtOnceAndIsMarked() {
        // A range from 00:00 to 24:00 holds every moment of the day, with no hour limit set.
        rules(0, "00", "00", "24", "00");

        View lock = lockWindow();
        assertNotNull(lock);
        TextView range = (TextView) ((ViewGroup) lock.findViewById(R.id.ranges)).getChildAt(0);
        // A range that holds now is drawn in color1.
        assertEquals(app.getResources().getColor(R.color.color1), range.getCurrentTextColor());
    }

    @Test
    public void withoutOverlayAccessTheLockIsAPage() {
        ShadowSettings.setCanDrawOverlays(false);
        AppInfo.setUseTime(HOUR);
        rules(1);

        assertNull(lockWindow());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DevicesLimitActivity.class.getName(), started.getComponent().getClassName());
        // Building the page from the started intent shows the same kid name and duration as the
        // overlay.
        FragmentActivity page = Robolectric.buildActivity(DevicesLimitActivity.class, started).setup().get();
        settle();
        View root = page.findViewById(android.R.id.content);
        assertEquals("Kiki", text(root, R.id.devices_limit_kid_name));
        assertEquals(app.getString(R.string.use_duration, "1" + app.getString(R.string.hour)), text(root, R.id.max_time));
    }

    @Test
    public void nearTheEndTheCountdownShowsAndLocksAtZero() {
        // 55 of 60 minutes used leaves five, so a countdown shows instead of the lock.
        AppInfo.setUseTime(HOUR - TimeUnit.MINUTES.toMillis(5));
        rules(1);
        assertNull(lockWindow());
        assertNotNull(overlayWith(R.id.countdown));

        // Five minutes and ten seconds pass the remaining five minutes with a ten-second margin.
        pass(Duration.ofMinutes(5).plusSeconds(10));
        assertNotNull(lockWindow());
        assertNull(overlayWith(R.id.countdown));
    }

    @Test
    public void callingTheParentDialsAndTheLockStandsAsideUntilTheCallEnds() {
        installDialer();
        AppInfo.setUseTime(HOUR);
        rules(1);
        View lock = lockWindow();

        lock.findViewById(R.id.call_phone).performClick();
        settle();
        // showing the lock also sends the user home; skip to the dialer's intent
        Intent dial = shadowOf(app).getNextStartedActivity();
        // Skips every started intent that is not ACTION_DIAL.
        while (dial != null && !Intent.ACTION_DIAL.equals(dial.getAction())) {
            dial = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(dial);
        // The number dialed is parentTel from the rules.
        assertEquals("tel:555-0101", dial.getDataString());

        // The lock stays hidden while the dialer is in front and during the call, and returns once
        // the call goes idle.
        toForeground("com.android.dialer");
        assertNull(lockWindow());
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertNull(lockWindow());
        callState(TelephonyManager.CALL_STATE_IDLE);
        assertNotNull(lockWindow());
    }

    @Test
    public void newRulesWithoutLimitsClearTheLockAtOnce() {
        AppInfo.setUseTime(HOUR);
        rules(1);
        assertNotNull(lockWindow());
        rules(0);
        assertNull(lockWindow());
    }

    // ---- the device around the store ----

    /** The rules as the server sends them, applied the way the app applies its cached config. */
    static void rules(int maxHour, String... range) {
        // Takes no strings or exactly four; the (Object[]) cast lets the four fill the four %s,
        // and no strings give an empty DevBanRange.
        String ranges = range.length == 0 ? "" : String.format(
                "{\"fromHour\":\"%s\",\"fromMin\":\"%s\",\"toHour\":\"%s\",\"toMin\":\"%s\"}", (Object[]) range);
        // Everything but maxHour and DevBanRange is fixed; rules(0) with no range is what the
        // tests use to lift every limit.
        AccountInfo.setServerConfig("{\"errno\":1,\"data\":{\"status\":1,\"kidName\":\"Kiki\",\"parentTel\":\"555-0101\","
                + "\"softVersion\":\"1.0.7.1\",\"maxHour\":" + maxHour + ",\"DevBanRange\":[" + ranges + "]}}");
        Flux.post(ClientConfigStore.class, 2);
        settle();
    }

    /** A banned range at least half an hour away from now, today. */
    private static String[] rangeAwayFromNow() {
        // After 01:00 the range 00:00-00:30 has already passed; before 01:00, 23:00-23:30 lies
        // ahead, so either way now is outside it.
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 1
                ? new String[]{"00", "00", "00", "30"} : new String[]{"23", "00", "23", "30"};
    }

    static void settle() {
        // Four rounds, Flux looper first, so work handed between the loopers runs a few times
        // over.
        for (int i = 0; i < 4; i++) {
            shadowOf(Flux.looper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void pass(Duration duration) {
        // Advances in steps of at most 15 seconds with a settle after each; 310 seconds gives
        // twenty steps of 15 and one of 10, and any fraction of a second is dropped.
        for (long s = 0; s < duration.getSeconds(); s += 15) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Math.min(15, duration.getSeconds() - s)));
            settle();
        }
    }

    static void screen(boolean on) {
        // Reaches only receivers registered with the current Application, which is why setUp
        // re-registers the store's screen receiver.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
        settle();
    }

    private void callState(int state) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
        settle();
    }

    /**
     * Lets an ACTION_DIAL intent with a tel: address resolve to an activity.
     */
    private void installDialer() {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName dialer = new ComponentName("com.android.dialer", "com.android.dialer.Main");
        pm.addActivityIfNotPresent(dialer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_DIAL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        pm.addIntentFilterForActivity(dialer, filter);
    }

    private void toForeground(String pkg) {
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setClass(pkg + ".Main")
                .setTimeStamp(System.currentTimeMillis()).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        // Two seconds of looper time give the store turns to see the new foreground app.
        pass(Duration.ofSeconds(2));
    }

    /**
     * The store hub lives as long as the process, longer than a test's Application: its screen
     * receiver is registered with this test's Application too, as it was with the first one.
     */
    @SuppressWarnings("unchecked")
    private void screenReceiverOnThisApp() throws Exception {
        // receivers is read with a null target, so it is a static field; the map is indexed by
        // ReceiverCategory.
        Field receivers = ReceiverManager.class.getDeclaredField("receivers");
        receivers.setAccessible(true);
        BroadcastReceiver screen = ((Map<ReceiverCategory, BroadcastReceiver>) receivers.get(null))
                .get(ReceiverCategory.ECoreReceiver_Screen);
        // Registers the receiver only when the current Application does not already hold it, so a
        // broadcast is not delivered to it twice.
        if (!shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).contains(screen)) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            app.registerReceiver(screen, filter);
        }
    }

    /**
     * The lock is recognised by its kid-name view, whether it is shown as an overlay or not at
     * all.
     */
    static View lockWindow() {
        return overlayWith(R.id.devices_limit_kid_name);
    }

    static View overlayWith(int id) {
        // Searches every view the shadow window manager holds and returns the first root
        // containing the id, or null.
        ShadowWindowManagerImpl wm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        for (View root : wm.getViews()) {
            if (root.findViewById(id) != null) {
                return root;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
