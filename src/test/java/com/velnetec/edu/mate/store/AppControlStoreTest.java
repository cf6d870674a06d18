/*
 * Drives AppControlStore through installed packages, usage events and cached server rules, then
 * checks what it shows: overlay windows while overlays may be drawn, started activities once they
 * may not. Each rules call stores a server response in AccountInfo and posts ClientConfigStore,
 * and open records a move to the foreground and lets a second of main-looper time pass so the
 * store sees the switch. settle idles the main and Flux loopers in turn, because work is handed
 * between them. The strict-mode test adds a ParentServer and a PushServer so that an approval made
 * over HTTP comes back to the app as a push.
 */
package com.velnetec.edu.mate.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardatia.emm.framework.flux.Flux;
import com.velnetec.edu.mate.ParentPhone;
import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.activity.AppLimitActivity;
import com.velnetec.edu.mate.activity.CountdownActivity;
import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.model.AppInfo;
import com.velnetec.edu.mate.model.AppLockManager;
import com.velnetec.edu.mate.util.TimeUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import standin.ParentServer;
import standin.PushServer;

/**
 * AppControlStore's outcomes on the foreground app, with rules applied the way the server's
 * configuration reaches the store (ClientConfigStore, CheckUpdateStore action).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.velnetec.edu.mate.util.TimeUtils")
public class AppControlStoreTest {

    private static final String GAME = "com.example.game";
    private static final String CHAT = "com.example.chat";
    private static final String SYSTEM = "com.android.settings";
    private static final long MIN = TimeUnit.MINUTES.toMillis(1);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        install(GAME, "Game", 0);
        install(CHAT, "Chat", 0);
        install(SYSTEM, "Settings", ApplicationInfo.FLAG_SYSTEM);
        // Fixes the clock one day past TimeUtils.toMillis(12, 0), so every test measures usage
        // from the same instant.
        SystemClock.setCurrentTimeMillis(TimeUtils.toMillis(12, 0) + TimeUnit.DAYS.toMillis(1));
        // An empty preloaded list, so none of the three packages installed above is on it.
        AppInfo.setPreloadedApp("{\"preloadedApp\":[]}");
        // Overlays are allowed by default; tests that turn them off expect started activities
        // instead of windows.
        ShadowSettings.setCanDrawOverlays(true);
        Flux.looper();
    }

    /**
     * nonLocalizedLabel is the name the block and audit screens show, as the "Game" and "Chat"
     * checks confirm.
     */
    private void install(String pkg, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The parent's rules, as the server sends them. */
    private void rules(String data) {
        // The caller's text is appended raw after kidName, so it must be empty or start with a
        // comma; rules("") yields rules holding only the kid's name.
        AccountInfo.setServerConfig("{\"errno\":1,\"data\":{\"status\":1,\"kidName\":\"Ann\"" + data + "}}");
        // Settling afterwards makes sure the store has applied the rules before the caller
        // continues.
        Flux.post(ClientConfigStore.class, 2);
        settle();
    }

    private void foreground(String pkg, String activity, long at) {
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        // The class name is the package plus the given suffix, for example GAME + ".Main".
        usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setClass(pkg + activity)
                .setTimeStamp(at).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
    }

    private void open(String pkg) {
        foreground(pkg, ".Main", TimeUtils.now());
        // One second of main-looper time after the event gives the store a turn to read it.
        pass(1000);
    }

    private void settle() {
        // A fixed six rounds, each idling both loopers, so work handed back and forth between them
        // runs a few times over.
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(Flux.looper()).idle();
        }
    }

    private void pass(long millis) {
        // Advances the main looper's clock by millis, running every task that falls due, then
        // settles the rest.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        settle();
    }

    /** The overlay window that holds a view with this id, or null. */
    private View overlay(int id) {
        // Finds an overlay by a view id inside it, searching every view the shadow window manager
        // holds.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : wm.getViews()) {
            if (view.findViewById(id) != null) {
                return view;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Intent started() {
        // getNextStartedActivity consumes the intent, so repeated calls walk through the started
        // activities and end with null.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bannedAppGetsTheBlockScreen() {
        rules(",\"appBans\":[\"" + GAME + "\"]");
        open(GAME);
        View block = overlay(R.id.app_limit_app_name);
        assertEquals("Game", text(block, R.id.app_limit_app_name));
        assertEquals("Ann", text(block, R.id.app_limit_user_name));
        assertEquals(app.getString(R.string.app_limit_bans), text(block, R.id.app_limit_hint));

        // Confirming the block screen removes it and sends the user home, as the next two checks
        // show.
        block.findViewById(R.id.app_determine).performClick();
        settle();
        assertNull(overlay(R.id.app_limit_app_name));
        assertTrue(started().hasCategory(Intent.CATEGORY_HOME));

        ShadowSettings.setCanDrawOverlays(false);
        // Opening CHAT in between makes the second GAME open a switch from another app.
        open(CHAT);
        open(GAME);
        Intent intent = started();
        assertEquals(AppLimitActivity.class.getName(), intent.getComponent().getClassName());
        // The blocked package travels in the k_p_n extra.
        assertEquals(GAME, intent.getStringExtra("k_p_n"));
    }

    @Test
    public void appNearItsLimitGetsTheCountdownThatBlocksAtZero() {
        // GAME is allowed at most one hour a day.
        rules(",\"appAllows\":[{\"app\":\"" + GAME + "\",\"maxHour\":1}]");
        long now = TimeUtils.now();
        foreground(GAME, ".Main", now - 55 * MIN);
        foreground(CHAT, ".Main", now - MIN); // 54 minutes used today

        ShadowSettings.setCanDrawOverlays(false);
        // After 54 minutes used, GAME opens with six minutes left of its hour.
        open(GAME);
        Intent intent = started();
        assertEquals(CountdownActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(GAME, intent.getStringExtra("k_w_unlock"));
        assertEquals(100, intent.getIntExtra("k_c_t", 0));
        assertTrue(intent.getStringExtra("k_h_c").contains("Game"));

        ShadowSettings.setCanDrawOverlays(true);
        open(CHAT);
        open(GAME);
        View countdown = overlay(R.id.countdown);
        assertEquals("Game", text(countdown, R.id.countdown_hint_name));
        countdown.findViewById(R.id.countdown_determine).performClick();
        settle();
        assertNull(overlay(R.id.countdown));
        // Pressing OK records a lock time for GAME within one second of now.
        assertEquals(TimeUtils.now(), AppLockManager.getLockTime(GAME), 1000);

        // the reminder waits after "OK"
        foreground(GAME, ".Other", TimeUtils.now());
        pass(1000);
        assertNull(overlay(R.id.countdown));
        assertNull(overlay(R.id.app_limit_app_name));

        // Seven more minutes exceed the six left, so the block screen appears without another
        // open.
        pass(7 * MIN);
        assertEquals("Game", text(overlay(R.id.app_limit_app_name), R.id.app_limit_app_name));
    }

    /** The parent approves the app from the audit QR; the server pushes its new rules to the app. */
    @Test
    public void strictModeAuditsUnlistedAppsUntilTheParentApproves() throws Exception {
        // Strict mode with only GAME listed, so CHAT is the unlisted app that needs an audit.
        String listed = ",\"strictMode\":1,\"appAllows\":[{\"app\":\"" + GAME + "\",\"maxHour\":0}]";
        File data = folder.newFile("parent-data.json");
        // The server's own data registers and binds the device with the same rules the app gets.
        Files.write(data.toPath(), ("{\"devices\":[{\"ueid\":\"h6dev\"}],\"bound\":\"h6dev\",\"rules\":{\"kidName\":\"Ann\""
                + listed + "}}").getBytes(StandardCharsets.UTF_8));
        ParentServer parent = ParentServer.start(0, data);
        PushServer push = PushServer.start(0);
        // Changes the parent makes are forwarded to the push server, which delivers them to the
        // app.
        parent.setPushSink(push::send);
        ParentServer.proxyTo(parent.port());
        // Points the app's push connection at the local push server through the ws_server
        // property.
        System.setProperty("ws_server", "ws://127.0.0.1:" + push.port() + "/push");
        AccountInfo.setUeid("h6dev");
        AccountInfo.setServerBind(true);
        Flux.post(PushStore.class, 1);
        // finally stops both servers even when an assertion fails.
        try {
            rules(listed);
            open(SYSTEM);
            open(GAME);
            // A listed app gets no audit screen.
            assertNull(overlay(R.id.qr_app_audio));
            open(CHAT);
            View audit = overlay(R.id.qr_app_audio);
            assertEquals("Chat", text(audit, R.id.audio_app_name));

            // The QR code encodes an audit address carrying the device's ueid and the package.
            String url = ParentPhone.scan((ImageView) audit.findViewById(R.id.qr_app_audio));
            assertEquals("http://unlock.example/halo/audit/h6dev/" + CHAT, url);
            assertEquals("Approved " + CHAT, ParentPhone.open(url).trim());
            // Waits up to 250 rounds of 20 ms, settling each round, for the pushed rules to remove
            // the audit screen.
            for (int i = 0; i < 250 && overlay(R.id.qr_app_audio) != null; i++) {
                Thread.sleep(20);
                settle();
            }
            assertNull(overlay(R.id.qr_app_audio));
            // After approval, switching back to CHAT brings no audit screen.
            open(GAME);
            open(CHAT);
            assertNull(overlay(R.id.qr_app_audio));
        } finally {
            parent.stop();
            push.stop();
        }
    }

    @Test
    public void newRulesWithoutLimitsLeaveEveryAppAlone() {
        rules(",\"appBans\":[\"" + GAME + "\"]");
        // The second rules replace the first, so the ban on GAME no longer holds.
        rules("");
        open(CHAT);
        open(GAME);
        assertNull(overlay(R.id.app_limit_app_name));
        ShadowSettings.setCanDrawOverlays(false);
        open(CHAT);
        open(GAME);
        // null means no activity was started at all.
        assertNull(started());
    }
}
