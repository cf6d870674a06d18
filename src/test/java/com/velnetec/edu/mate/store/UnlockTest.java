/*
 * Runs the unlock flows end to end. The lock page and the countdown overlay show a QR and a code
 * entry, and ParentPhone scans or opens that QR against a local ParentServer. The resulting
 * command comes back over a local PushServer and unlocks the app. Both servers start once per JVM
 * and live in static fields. setUp points HTTP at the parent server and ws_server at the push
 * server before every test, and tearDown clears those properties. waitFor polls with real sleeps
 * because the servers answer on their own threads, idling the main looper between polls so posted
 * UI work runs.
 */
package com.velnetec.edu.mate.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.gardatia.emm.framework.flux.Flux;
import com.velnetec.edu.mate.ParentPhone;
import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.activity.AppLimitActivity;
import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.model.AppInfo;
import com.velnetec.edu.mate.storage.StorageDirs;
import com.velnetec.edu.mate.util.UnlockUtils;
import com.velnetec.edu.mate.view.CountdownWindow;
import com.velnetec.edu.mate.view.VerifyCodeView;
import com.velnetec.platform.log.ZLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.ParentServer;
import standin.PushServer;

/**
 * Unlock by the parent's QR (pushed) and by code, on the lock page and on the overlay, against the
 * parent's server and the push server stand-ins; and the other pushed commands.
 */
@RunWith(RobolectricTestRunner.class)
public class UnlockTest {

    /**
     * Package passed to the lock page as its k_p_n extra and to the overlay; the unlock state and
     * duration are checked for this package.
     */
    private static final String GAME = "com.example.game";
    /**
     * Static so the data file and both servers outlive each test instance; setUp treats a null
     * parent as the first run.
     */
    private static File data;
    private static ParentServer parent;
    private static PushServer push;
    private ActivityController<AppLimitActivity> lock;

    @Before
    public void setUp() throws Exception {
        // Only the first test creates the data file and starts the servers; later tests reuse
        // them.
        if (parent == null) {
            data = File.createTempFile("h8-parent", ".json");
            String sample = new String(Files.readAllBytes(new File("stubs/server/standin/parent-data.json").toPath()), StandardCharsets.UTF_8);
            // The sample is rewritten so the parent account lists device h8dev and is bound to it,
            // matching the ueid set below. The replaced strings must match the sample's text
            // exactly, or the replace changes nothing and the device stays unbound.
            Files.write(data.toPath(), sample.replace("\"devices\": []", "\"devices\": [{\"ueid\": \"h8dev\"}]")
                    .replace("\"bound\": \"\"", "\"bound\": \"h8dev\"").getBytes(StandardCharsets.UTF_8));
            // Port 0 is passed and the real port is read back through port() wherever it is
            // needed.
            parent = ParentServer.start(0, data);
            push = PushServer.start(0);
            // The parent server hands its outgoing commands to the push server's send, which is
            // how an unlock from the parent's side reaches the app.
            parent.setPushSink(push::send);
        }
        ParentServer.proxyTo(parent.port());
        System.setProperty("ws_server", "ws://127.0.0.1:" + push.port() + "/push");
        AccountInfo.setUeid("h8dev");
        AccountInfo.setServerBind(true);
        // Posted after the properties and account fields above are set, so PushStore sees this
        // test's values when it acts.
        Flux.post(PushStore.class, 1);
    }

    @After
    public void tearDown() {
        if (lock != null) {
            lock.destroy();
        }
        // Clears the proxy keys and the push address so later tests in the same JVM are not routed
        // to these servers.
        for (String key : new String[]{"http.proxyHost", "http.proxyPort", "http.nonProxyHosts", "ws_server"}) {
            System.clearProperty(key);
        }
    }

    private Activity lockPage() {
        // Builds the lock page for GAME and clicks unlock once so the unlock view with its QR is
        // showing; idle runs the posted UI work before the page is returned.
        lock = Robolectric.buildActivity(AppLimitActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AppLimitActivity.class).putExtra("k_p_n", GAME)).setup();
        lock.get().findViewById(R.id.unlock).performClick();
        idle();
        return lock.get();
    }

    @Test
    public void parentsQrUnlocksTheLockPageThroughThePush() throws Exception {
        Activity page = lockPage();
        // ParentPhone reads the QR view back into the URL it encodes, and that URL must carry the
        // device's ueid h8dev.
        String url = ParentPhone.scan(page.findViewById(R.id.qr_unlock));
        assertTrue(url, url.startsWith("http://unlock.example/halo/mandev/h8dev/"));
        // what the code is worked out from stays out of the app's log
        ZLog.appenderFlush(true);
        // The log is flushed first so buffered text is on disk before every log file is searched
        // for the h8dev## text.
        for (File log : new File(StorageDirs.getAppLogDir()).listFiles()) {
            assertFalse(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("h8dev##"));
        }

        // the server computes the code the app computed for this QR, and pushes it
        assertEquals("Unlock code: " + AccountInfo.getUnlockPwd(), ParentPhone.open(url).trim());
        // The pushed unlock arrives on another thread, so the test waits for the page to finish
        // before checking that GAME is unlocked for 30 minutes.
        waitFor(page::isFinishing);
        assertTrue(UnlockUtils.isUnlocked(GAME));
        assertEquals(30 * 60000L, AccountInfo.getUnlockDuration(GAME));
        // The parent server records the unlock in its data file, which is polled until an unlock
        // key shows up.
        waitFor(() -> new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8).contains("\"unlock\""));
    }

    @Test
    public void codeUnlocksAndBackRestoresTheLock() {
        Activity page = lockPage();
        // Back from the unlock view returns to the lock: the page stays open, the code resets to 0
        // and the QR view is gone.
        page.onBackPressed();
        idle();
        assertFalse(page.isFinishing());
        assertEquals(0, AccountInfo.getUnlockPwd());
        assertTrue(page.findViewById(R.id.qr_unlock) == null);

        page.findViewById(R.id.unlock).performClick();
        idle();
        // The password entry is opened and the current code typed; the correct full entry alone
        // finishes the page, with no button press.
        page.findViewById(R.id.go_password_unlock).performClick();
        idle();
        VerifyCodeView code = page.findViewById(R.id.pwd_unlock);
        code.getEditText().setText(String.valueOf(AccountInfo.getUnlockPwd()));
        idle();
        assertTrue(page.isFinishing());
    }

    @Test
    public void overlayGoesBetweenPagesRefusesAWrongCodeAndOpensByPush() throws Exception {
        // Allowing overlays lets CountdownWindow add its views, which windows() then reads from
        // the shadow window manager.
        ShadowSettings.setCanDrawOverlays(true);
        AccountInfo.setPwdHint(false);
        CountdownWindow countdown = new CountdownWindow(() -> { });
        countdown.showFor(GAME, 60000L, "", 100);
        idle();
        // Window 0 is the countdown; its unlock button adds window 1, the unlock overlay.
        windows().get(0).findViewById(R.id.countdown_unlock).performClick();
        idle();
        View overlay = windows().get(1);
        overlay.findViewById(R.id.go_password_unlock).performClick();
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.pwd_unlock_view).getVisibility());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.pwd_unlock_hint).getVisibility());
        // Advancing the main looper by one second must hide the password hint, so its dismissal
        // runs on a timer.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, overlay.findViewById(R.id.pwd_unlock_hint).getVisibility());

        VerifyCodeView code = overlay.findViewById(R.id.pwd_unlock);
        // Picks whichever of 111111 and 222222 differs from the real code, so the six digits are
        // wrong and the error shows.
        code.getEditText().setText(AccountInfo.getUnlockPwd() == 111111 ? "222222" : "111111");
        TextView error = overlay.findViewById(R.id.password_error_hint);
        assertEquals(View.VISIBLE, error.getVisibility());
        // Deleting the last digit leaves five digits, and the error becomes INVISIBLE, keeping its
        // space in the layout.
        code.getEditText().getText().delete(5, 6);
        assertEquals(View.INVISIBLE, error.getVisibility());

        // The toolbar back button returns from the code entry to the QR view; the parent then
        // opens that QR, and the pushed unlock removes every overlay window.
        overlay.findViewById(R.id.toolbar).findViewById(R.id.edu_toolbar_back).performClick();
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.qr_unlock_view).getVisibility());
        ParentPhone.open(ParentPhone.scan(overlay.findViewById(R.id.qr_unlock)));
        waitFor(() -> windows().isEmpty());
        assertEquals(30 * 60000L, AccountInfo.getUnlockDuration(GAME));
    }

    @Test
    public void pushedCommandsReachTheirStores() throws Exception {
        // Clearing the kid name and setting the initial-upload flag makes each pushed command's
        // effect visible as a change.
        AccountInfo.setKidName(null);
        AppInfo.setInitUpload();
        // upd must fill in the kid name Xiaoming, setup must clear the upload flag, and gps, once
        // location permissions are granted, must register a location listener.
        push.send("h8dev", "{\"cmd\":\"upd\"}");
        waitFor(() -> "Xiaoming".equals(AccountInfo.getKidName()));
        push.send("h8dev", "{\"cmd\":\"setup\"}");
        waitFor(() -> !AppInfo.isInitUpload());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        push.send("h8dev", "{\"cmd\":\"gps\"}");
        waitFor(() -> !shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
    }

    private List<View> windows() {
        // The shadow window manager lists the views added to it; index 0 is taken as the countdown
        // and 1 as the overlay.
        ShadowWindowManagerImpl wm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 tries 50 ms apart, about 10 seconds, idling the main looper each time; the
        // final assert fails if the condition never held.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }
}
