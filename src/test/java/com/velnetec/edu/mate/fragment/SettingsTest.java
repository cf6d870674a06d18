/*
 * Runs the settings page's flows from MainActivity on a bound device "h5dev". setUp rewrites the
 * sample parent data to list and bind that device, copies the sample upgrade APK into the same
 * folder, and starts ParentServer behind the proxy. It also grants every permission and access the
 * set-up pages ask for, so the launch lands on HomeFragment. openSettings waits for the home page
 * and an optional config condition, then taps the gear. Several assertions read the data file back
 * to see what the server received. click idles the main looper after each tap, and waitUntil polls
 * up to 500 × 20 ms.
 */
package com.velnetec.edu.mate.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardatia.emm.framework.flux.BinderCallback;
import com.gardatia.emm.framework.flux.Flux;
import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.activity.MainActivity;
import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.model.AppInitializer;
import com.velnetec.edu.mate.storage.StorageDirs;
import com.velnetec.edu.mate.store.DownloadStore;
import com.velnetec.edu.mate.view.FloatWindow;
import com.velnetec.platform.log.ZLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import standin.ParentServer;

/**
 * The settings page's jobs, from the home page's gear against the parent server's stand-in:
 * upgrade, feedback, follow-us, permission management and the top-package window.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private File data;
    private ParentServer server;
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        data = folder.newFile("parent-data.json");
        File sample = new File("stubs/server/standin/parent-data.json");
        String text = new String(Files.readAllBytes(sample.toPath()), StandardCharsets.UTF_8);
        // The replacements match the sample's exact spacing, such as "\"devices\": []"; with other
        // spacing they change nothing and the device would not be bound.
        write(text.replace("\"devices\": []", "\"devices\": [{\"ueid\": \"h5dev\"}]")
                .replace("\"bound\": \"\"", "\"bound\": \"h5dev\""));
        // Copies the APK into the temporary folder next to the data file, and that copy is later
        // compared byte for byte with the download.
        Files.copy(new File(sample.getParentFile(), "edu-mate-1.0.8.0.apk").toPath(),
                new File(folder.getRoot(), "edu-mate-1.0.8.0.apk").toPath());
        server = ParentServer.start(0, data);
        ParentServer.proxyTo(server.port());
        AccountInfo.clear();
        AccountInfo.setUeid("h5dev");
        AccountInfo.setServerBind(true);
        // Starts with the upgrade flag off, so openSettings(AccountInfo::isServerUpgrade) knows
        // the home page's config check set it.
        AccountInfo.setServerUpgrade(false);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppInitializer.setGeneralPermissionPending(false);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void upgradeDownloadsTheNewVersionAndHandsItToTheInstaller() throws Exception {
        openSettings(AccountInfo::isServerUpgrade);
        assertTrue(view(R.id.settings_item_hint).isShown());
        click(R.id.upgrade);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The version and description shown in the dialog come from the served data file.
        assertEquals("1.0.8.0", text(dialog.findViewById(R.id.upgrade_ver)));
        assertEquals("Fixes and a faster unlock page.", text(dialog.findViewById(R.id.upgrade_des)));

        dialog.findViewById(R.id.upgrade_now).performClick();
        waitUntil(() -> !dialog.isShowing());
        // The dialog closes only after the download is done; the bar must read 100 and the file in
        // the download directory must equal the source APK.
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.upgrade_progress)).getProgress());
        File apk = new File(StorageDirs.getDownloadDir(), "edu-mate-1.0.8.0.apk");
        assertArrayEquals(Files.readAllBytes(new File(folder.getRoot(), apk.getName()).toPath()),
                Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Installation is handed over as ACTION_VIEW with the APK MIME type and a content URI
        // under the "download" path of the app's file provider.
        assertEquals("content://com.velnetec.edu.mate.fileprovider/download/" + apk.getName(),
                install.getData().toString());

        // two downloads at once: each caller gets its own result
        BlockingQueue<Object> first = new LinkedBlockingQueue<>();
        BlockingQueue<Object> second = new LinkedBlockingQueue<>();
        // Two downloads go out back to back; each queue must receive only its own call's value, 1
        // for the existing APK and -2 for the missing one.
        Flux.handleForCallback(DownloadStore.class, result(first), "http://api.example/download/" + apk.getName());
        Flux.handleForCallback(DownloadStore.class, result(second), "http://api.example/download/missing.apk");
        waitUntil(() -> !first.isEmpty() && !second.isEmpty());
        assertEquals(1, first.poll());
        assertEquals(-2, second.poll());
    }

    /**
     * Puts a successful result or an error into the queue; progress is not recorded.
     */
    private static BinderCallback result(BlockingQueue<Object> results) {
        return new BinderCallback() {
            @Override
            public void onSuccess(Object result) {
                results.add(result);
            }

            @Override
            public void onError(Throwable throwable) {
                results.add(throwable);
            }
        };
    }

    @Test
    public void upgradeRowIsDeadWithoutNewVersionAndFailedDownloadOffersRetry() throws Exception {
        write(read().replace("1.0.8.0", "1.0.7.1").replace("edu-mate-1.0.7.1.apk", "missing.apk"));
        // A non-null kid name is the sign that the home page's config check has finished.
        openSettings(() -> AccountInfo.getKidName() != null);
        // Without a newer version the upgrade row gets no click listener.
        assertFalse(view(R.id.upgrade).hasOnClickListeners());
        activity.onBackPressed();
        idle();
        assertTrue(page() instanceof HomeFragment);

        // Setting the flag by hand makes the row active on the next visit, but the download of
        // missing.apk then fails.
        AccountInfo.setServerUpgrade(true);
        view(R.id.edu_toolbar_right).performClick();
        waitUntil(() -> page() instanceof SettingsFragment);
        click(R.id.upgrade);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView button = dialog.findViewById(R.id.upgrade_now);
        button.performClick();
        // After the failure the button shows again as retry and the dialog stays open; closing it
        // starts no installer.
        waitUntil(button::isShown);
        assertEquals(app.getString(R.string.retry), text(button));
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.upgrade_close).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void feedbackIsSentWithTheLogsOrRefused() throws Exception {
        openSettings();
        click(R.id.feedback);
        waitUntil(() -> page() instanceof FeedbackFragment);
        click(R.id.feedback_submission);
        // Empty content is refused with a toast before anything is sent.
        assertEquals(app.getString(R.string.feedback_content_null), ShadowToast.getTextOfLatestToast());

        ZLog.info("SettingsTest", "feedback log marker");
        // older logs are read newest first, until 500 KB are taken
        File logs = new File(StorageDirs.getAppLogDir());
        // big.log holds 600 × 1024 = 614,400 bytes, more than 500 KB by itself, and is dated a day
        // back. oldest.log, two days back, comes after it, so it must not be included.
        File big = new File(logs, "big.log");
        Files.write(big.toPath(), new String(new char[600 * 1024]).replace('\0', 'x').getBytes(StandardCharsets.UTF_8));
        big.setLastModified(System.currentTimeMillis() - Duration.ofDays(1).toMillis());
        File oldest = new File(logs, "oldest.log");
        Files.write(oldest.toPath(), "oldest log".getBytes(StandardCharsets.UTF_8));
        oldest.setLastModified(System.currentTimeMillis() - Duration.ofDays(2).toMillis());
        ((EditText) view(R.id.feedback_content)).setText("too strict");
        click(R.id.feedback_submission);
        String success = app.getString(R.string.feedback_submission_success);
        // Waits for the success toast, after which the submit button must be enabled again.
        waitUntil(() -> success.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(view(R.id.feedback_submission).isEnabled());
        String received = read();
        // The data file shows what the server received: the typed text under "type" and the marker
        // from the current log.
        assertTrue(received.contains("\"type\": \"too strict\""));
        assertTrue(received.contains("feedback log marker"));
        assertFalse(received.contains("oldest log"));

        // With the server stopped the next submission must end in the failure toast; back then
        // returns to SettingsFragment.
        server.stop();
        click(R.id.feedback_submission);
        String fail = app.getString(R.string.feedback_submission_fail);
        waitUntil(() -> fail.equals(ShadowToast.getTextOfLatestToast()));
        click(R.id.edu_toolbar_back);
        idle();
        assertTrue(page() instanceof SettingsFragment);
    }

    @Test
    public void followUsOpensItsPageAndBackLeavesIt() throws Exception {
        openSettings();
        click(R.id.follow_us);
        waitUntil(() -> page() instanceof SettingsWebFragment);
        // Follow-us loads the welcome URL and titles the toolbar with the follow_us string.
        assertEquals("http://kid.example/halo/welcome/", shadowOf(webView(page().getView())).getLastLoadedUrl());
        assertEquals(app.getString(R.string.follow_us), text(view(R.id.edu_toolbar_title)));
        activity.onBackPressed();
        idle();
        assertTrue(page() instanceof SettingsFragment);
    }

    @Test
    public void permissionRowsOpenSettingsAskPermissionsAndPlayGuides() throws Exception {
        openSettings();
        click(R.id.permission_admin);
        waitUntil(() -> page() instanceof PermissionAdminFragment);
        View page = page().getView();
        // usage access is granted, but this page tells no access's state
        assertEquals("", text(page.findViewById(R.id.request_app_usage).findViewById(R.id.permission_item_state)));
        page.findViewById(R.id.request_app_usage).findViewById(R.id.guide_item_go).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        page.findViewById(R.id.request_suspension).findViewById(R.id.guide_item_go).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        // The boot row starts no activity at all.
        page.findViewById(R.id.request_from_boot).findViewById(R.id.guide_item_go).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());

        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        page.findViewById(R.id.permission_location).findViewById(R.id.guide_item_go).performClick();
        assertTrue(java.util.Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Request code 2 with both location permissions granted still leads to the unknown-state
        // toast and the app's details settings.
        activity.onRequestPermissionsResult(2, location, new int[]{0, 0});
        String unknown = app.getString(R.string.permission_open_unknown);
        waitUntil(() -> unknown.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        ShadowToast.reset();
        page.findViewById(R.id.permission_calls).findViewById(R.id.guide_item_go).performClick();
        String[] calls = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_CALL_LOG, calls[0]);
        // A new int array holds only zeros, so every requested call permission is reported
        // granted.
        activity.onRequestPermissionsResult(3, calls, new int[calls.length]);
        waitUntil(() -> unknown.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        page.findViewById(R.id.permission_calls).findViewById(R.id.guide_item_video).performClick();
        waitUntil(() -> page() instanceof VideoWebFragment);
        // The calls row's video guide loads a vtip URL with 1001 as its path segment.
        assertTrue(shadowOf(webView(page().getView())).getLastLoadedUrl().contains("/halo/vtip/1001/"));
        activity.onBackPressed();
        idle();
        assertTrue(page() instanceof PermissionAdminFragment);
        // A second back leaves the permission page and returns to settings.
        activity.onBackPressed();
        idle();
        assertTrue(page() instanceof SettingsFragment);
    }

    @Test
    public void topPackageWindowListsEachForegroundAppUntilClosed() throws Exception {
        openSettings();
        click(R.id.test_suspension);
        // The shadow window manager lists the views added as windows, where the floating panel
        // appears.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        waitUntil(() -> panel(windows) != null);
        ViewGroup panel = panel(windows);
        // Child 1 of the panel is the list of foreground apps; child 0 closes the panel when
        // clicked.
        ListView list = (ListView) panel.getChildAt(1);

        foreground("com.example.game", "com.example.game.MainActivity");
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        foreground("com.example.video", "com.example.video.PlayActivity");
        waitUntil(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("包名:com.example.video", text(row.findViewById(R.id.text_pkg)));
        assertEquals("类名:com.example.video.PlayActivity", text(row.findViewById(R.id.text_class)));
        // Each row's time reads year-month-day, then hours:minutes:seconds:milliseconds.
        assertTrue(text(row.findViewById(R.id.text_time)).matches("时间:\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3}"));

        panel.getChildAt(0).performClick();
        idle();
        assertNull(panel(windows));
    }

    private void foreground(String pkg, String cls) {
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // Adds a MOVE_TO_FOREGROUND usage event stamped now, then gives the main looper one second
        // so the panel's scheduled work can pick it up.
        shadowOf(usage).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setClass(cls)
                .setTimeStamp(System.currentTimeMillis()).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static ViewGroup panel(ShadowWindowManagerImpl windows) {
        // Returns the first FloatWindow.PanelView among the window views, or null once the panel
        // is closed.
        for (View view : windows.getViews()) {
            if (view instanceof FloatWindow.PanelView) {
                return (ViewGroup) view;
            }
        }
        return null;
    }

    private void openSettings() {
        // Does not wait for any config condition beyond the home page being shown.
        openSettings(() -> true);
    }

    /** Starts the app on the home page and, once the home page's config check is done, taps the gear. */
    private void openSettings(BooleanSupplier configChecked) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The home page must have a view before the gear can be found and clicked.
        waitUntil(() -> page() instanceof HomeFragment && page().getView() != null);
        waitUntil(configChecked);
        view(R.id.edu_toolbar_right).performClick();
        waitUntil(() -> page() instanceof SettingsFragment && page().getView() != null);
    }

    private Fragment page() {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private View view(int id) {
        return page().getView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // The ViewGroup check sits in the loop condition, so a leaf that is not a WebView returns
        // null at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void write(String text) throws Exception {
        Files.write(data.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read() throws Exception {
        return new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The pages do their work on background threads and post back; this lets both run. */
    private static void waitUntil(BooleanSupplier condition) {
        // At most 500 turns of 20 ms, about 10 seconds; each turn sleeps, then idles the main
        // looper so posted work runs, and the final assert fails on timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
