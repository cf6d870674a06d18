/*
 * Checks the set-up pages that follow binding on MainActivity. setUp clears and re-initializes
 * stored state, then presets a bound device "dev1" and a service hotline. Grants go through
 * Robolectric shadows: runtime permissions on the application, usage access through AppOpsManager,
 * overlays through ShadowSettings. Tests that need the network call serve, which writes a parent
 * data file and starts ParentServer behind the proxy. tearDown stops the server and clears the
 * proxy properties. Pages work on background threads and post back to the main looper, so
 * waitUntil alternates sleeping and idling until its condition holds.
 */
package com.velnetec.edu.mate.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.activity.MainActivity;
import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.model.AppInfo;
import com.velnetec.edu.mate.model.AppInitializer;
import com.velnetec.edu.mate.permission.AdaptIntentManager;
import com.velnetec.edu.mate.permission.PermissionHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.ParentServer;

/**
 * The set-up pages after binding: general permissions, special access, video guides, the home page,
 * and PageResolver holding each step until all of it is done.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionPagesTest {

    /**
     * The runtime permissions the first page must request, in this order; each grant array below
     * has one entry per element, five in all.
     */
    private static final String[] GENERAL = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private FragmentActivity activity;
    private ParentServer server;
    private File data;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the stored account and app state and initializes again, so every test starts from
        // the same bound account whatever ran before it in this JVM.
        AccountInfo.clear();
        AppInfo.clear();
        AppInitializer.init();
        AccountInfo.setUeid("dev1");
        AccountInfo.setServerBind(true);
        AccountInfo.setServerTel("400-100");
    }

    @Test
    public void pageResolverStaysOnAStepUntilAllOfItIsDone() {
        shadowOf(app).grantPermissions(GENERAL);
        // GENERAL is granted but the pending flag has not been cleared, and PageResolver still
        // answers PermissionFragment. It only moves on once the flag is cleared and usage access
        // is allowed.
        assertSame(PermissionFragment.class, PageResolver.resolveStartPage());
        AppInitializer.setGeneralPermissionPending(false);
        grantUsageAccess();
        assertSame(PermissionFragment2.class, PageResolver.resolveStartPage());
    }

    @Test
    public void theFetchedVendorPageOpensElseTheSystemPage() throws IOException {
        String action = "{\"qPkgName\":\"com.vendor.safe\",\"qClassName\":\"com.vendor.safe.Usage\","
                + "\"pkgName\":\"com.vendor.safe\",\"className\":\"com.vendor.safe.Usage\"}";
        // Serves one adapt entry for the running device's manufacturer, whose actions name the
        // vendor activity com.vendor.safe.Usage.
        serve("dev1", "{\"type\":2,\"manufacturer\":\"" + Build.MANUFACTURER + "\",\"actions\":[" + action + "]}");
        // (a fetch a page started earlier may still be under way: fetching again waits for it)
        waitUntil(() -> {
            AdaptIntentManager.getInstance().fetchAdaptConfig();
            return AppInitializer.getAdaptConfig() != null;
        });
        // The vendor activity cannot be resolved yet, so the system usage-access settings action
        // is started instead.
        PermissionHelper.openUsageAccessSettings();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        ComponentName page = new ComponentName("com.vendor.safe", "com.vendor.safe.Usage");
        // Once the package manager knows the vendor component, the same call starts that
        // component.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(page);
        PermissionHelper.openUsageAccessSettings();
        assertEquals(page, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void generalPermissionsAreAskedAndTheGrantLeadsOn() {
        start(PermissionFragment.class);
        // The tap must request exactly the GENERAL permissions, in the same order.
        page().getView().findViewById(R.id.permission_open_all).performClick();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(java.util.Arrays.asList(GENERAL), java.util.Arrays.asList(asked));

        shadowOf(app).grantPermissions(GENERAL);
        // Request code 1 and five zeros, meaning granted, match the five requested permissions.
        // The shadow grant just above makes a real permission check agree with this result.
        activity.onRequestPermissionsResult(1, GENERAL, new int[]{0, 0, 0, 0, 0});
        waitUntil(() -> "On".equals(state(R.id.permission_calls)));
        assertEquals("On", state(R.id.permission_sdcard));
        assertEquals("On", state(R.id.permission_location));
        assertFalse(AppInitializer.isGeneralPermissionPending());
        // Success shows a dialog; one second of looper time later the page must have moved on to
        // PermissionFragment2.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil(() -> page() instanceof PermissionFragment2);
    }

    @Test
    public void refusedPermissionsStayAndASecondTapOffersHelp() {
        start(PermissionFragment.class);
        View openAll = page().getView().findViewById(R.id.permission_open_all);
        openAll.performClick();
        // Each -1 is PERMISSION_DENIED, so all five stay refused and the pending flag stays set.
        activity.onRequestPermissionsResult(1, GENERAL, new int[]{-1, -1, -1, -1, -1});
        // The button is enabled again once the result is handled, so waiting for it means the item
        // states have been updated.
        waitUntil(openAll::isEnabled);
        assertEquals("Off", state(R.id.permission_location));
        assertTrue(AppInitializer.isGeneralPermissionPending());

        // Advances looper time and real time by 600 ms before the second tap. That tap shows a
        // dialog whose button opens the app's details settings.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        sleep(600);
        openAll.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.go_open_settings).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // The toolbar's right button opens a dialog with the hotline set in setUp, and the page
        // stays on PermissionFragment.
        page().getView().findViewById(R.id.edu_toolbar_right).performClick();
        TextView hotline = ShadowDialog.getLatestDialog().findViewById(R.id.server_call);
        assertTrue(hotline.getText().toString().contains("400-100"));
        assertSame(PermissionFragment.class, page().getClass());
    }

    @Test
    public void specialAccessOpensItsPagesAndGuidesAndLeadsHomeOnceGranted() {
        shadowOf(app).grantPermissions(GENERAL);
        AppInitializer.setGeneralPermissionPending(false);
        start(PermissionFragment2.class);
        View usage = page().getView().findViewById(R.id.request_app_usage);
        // Each row's go button starts its own settings action: usage access for this row, the
        // overlay permission for the suspension row.
        usage.findViewById(R.id.guide_item_go).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        page().getView().findViewById(R.id.request_suspension).findViewById(R.id.guide_item_go).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());

        // The video link replaces the page with VideoWebFragment, which loads vtip/1/ followed by
        // the device brand; back returns to PermissionFragment2.
        usage.findViewById(R.id.guide_item_video).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment guide = page();
        assertTrue(guide instanceof VideoWebFragment);
        assertEquals("http://kid.example/halo/vtip/1/" + AppEnvUtils.getDeviceBrand(),
                shadowOf(findWebView(guide.getView())).getLastLoadedUrl());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page() instanceof PermissionFragment2);

        // resume() pauses and resumes the page, so the newly granted usage access and overlay
        // permission are re-read and the row shows "On".
        grantUsageAccess();
        ShadowSettings.setCanDrawOverlays(true);
        resume();
        assertEquals("On", ((TextView) usage.findViewById(R.id.permission_item_state)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // start at boot is still to be seen to
        assertTrue(page() instanceof PermissionFragment2);
        // The boot row's go button starts no activity that is checked here; after one second of
        // looper time the flow must reach HomeFragment.
        page().getView().findViewById(R.id.request_from_boot).findViewById(R.id.guide_item_go).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil(() -> page() instanceof HomeFragment);
    }

    @Test
    public void homeLoadsTheParentsPageOnceUploadedAndRetriesAfterAnError() throws IOException {
        // The adapt config is empty, and grantAll meets every set-up step, so the launch lands on
        // HomeFragment.
        serve("dev1", "");
        grantAll();
        start(HomeFragment.class);
        WebView web = findWebView(page().getView());
        String url = "https://kid.mate.example/halo/dev/dev1";
        // Home loads the device page for "dev1" only after the initial upload; the "init" key in
        // the data file shows that ParentServer received it.
        waitUntil(() -> url.equals(shadowOf(web).getLastLoadedUrl()));
        assertTrue(AppInfo.isInitUpload());
        assertTrue(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8).contains("\"init\""));

        // Reports a load error through the page's WebViewClient, so the retry view appears.
        // Loading about:blank first means the last assertion proves that retry loaded the home URL
        // again.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "no network", url);
        View retry = page().getView().findViewById(R.id.net_error_retry);
        assertTrue(retry.isShown());
        web.loadUrl("about:blank");
        retry.performClick();
        assertFalse(retry.isShown());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // The gear adds SettingsFragment with its class name as the fragment tag.
        page().getView().findViewById(R.id.edu_toolbar_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(SettingsFragment.class.getName()));
    }

    @Test
    public void homeSendsADeviceTheParentUnboundBackToRegistration() throws IOException {
        // The server reports a different bound device than "dev1", so the home page's check must
        // drop the account.
        serve("another", "");
        grantAll();
        launch();
        // the home page's check drops the account, and registration (which then goes on to binding) starts again
        waitUntil(() -> !"dev1".equals(AccountInfo.getUeid())
                && (showing(RegisterFragment.class) || showing(BindFragment.class)));
    }

    /**
     * Writes one device "dev1", the given bound ueid, empty rules and acts, and an adapt block
     * with the hotline and the given cfg entries. newFile throws if the file already exists, so
     * this runs at most once per test.
     */
    private void serve(String bound, String adaptConfig) throws IOException {
        data = folder.newFile("parent-data.json");
        Files.write(data.toPath(), ("{\"devices\":[{\"ueid\":\"dev1\"}],\"bound\":\"" + bound + "\",\"rules\":{},"
                + "\"adapt\":{\"serviceCall\":\"400-100\",\"cfg\":[" + adaptConfig + "]},\"acts\":[]}")
                .getBytes(StandardCharsets.UTF_8));
        server = ParentServer.start(0, data);
        ParentServer.proxyTo(server.port());
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
            // http.proxyHost and http.proxyPort are JVM-wide, so clearing them keeps a later test
            // from being sent to a stopped server.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /**
     * Meets every step PageResolver checks: runtime permissions, the pending flag, usage access
     * and overlays.
     */
    private void grantAll() {
        shadowOf(app).grantPermissions(GENERAL);
        AppInitializer.setGeneralPermissionPending(false);
        grantUsageAccess();
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Launches the app; the splash hands over to the page PageResolver picks. */
    private void start(Class<? extends Fragment> expected) {
        launch();
        waitUntil(() -> showing(expected));
    }

    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One second of looper time lets the splash hand over to the resolved page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private boolean showing(Class<? extends Fragment> expected) {
        // The view must exist too, because a fragment can be attached before its view is created.
        return expected.isInstance(page()) && page().getView() != null;
    }

    private void resume() {
        // Calls pause then resume directly, so the page's resume checks run without a lifecycle
        // controller.
        page().onPause();
        page().onResume();
    }

    private Fragment page() {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private String state(int itemId) {
        return ((TextView) page().getView().findViewById(itemId)
                .findViewById(R.id.permission_item_state)).getText().toString();
    }

    private void grantUsageAccess() {
        // Sets the usage-stats app op to allowed for this app's uid and package, the form in which
        // usage access is checked.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Depth-first search of the view tree that returns the first WebView it finds, or null if
     * there is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The pages do their work on background threads and post back; this lets both run. */
    private static void waitUntil(BooleanSupplier condition) {
        // At most 750 turns of 20 ms, about 15 seconds. Each turn sleeps first so background
        // threads get time, then idles the main looper to run what they posted; the final assert
        // fails on timeout.
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
            sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
