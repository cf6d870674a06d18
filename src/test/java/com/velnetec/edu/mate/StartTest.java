/*
 * Drives the launch flow from the manifest's launcher activity. start() checks that the
 * WelcomeFragment splash is shown and advances the main looper by one second. awaitPage and await
 * then poll until background work has switched the page or shown a view. Each test points the
 * app's HTTP proxy at a port through ParentServer.proxyTo. setUp copies the sample parent data
 * into a temporary file that the server uses, and tearDown stops any server that was started. The
 * tests cover a registration followed by binding, and a registration that first meets a closed
 * port and succeeds on retry.
 */
package com.velnetec.edu.mate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.fragment.BindFragment;
import com.velnetec.edu.mate.fragment.PermissionFragment;
import com.velnetec.edu.mate.fragment.RegisterFragment;
import com.velnetec.edu.mate.fragment.WelcomeFragment;
import com.velnetec.edu.mate.model.AccountInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import standin.ParentServer;

/**
 * The start: the manifest's launcher activity shows the splash, then the page PageResolver picks
 * (registration, then binding), against the parent's server stand-in reached through the http
 * proxy settings (as the start command does).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File data;
    private ParentServer server;

    private static Fragment page(FragmentActivity activity) {
        // The shown page is whichever fragment holds the activity's content container.
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Runs the main looper until the shown page is of the given class (background work included). */
    private static void awaitPage(FragmentActivity activity, Class<?> type, long millis) throws InterruptedException {
        // The deadline is in nanoseconds, millis × 1,000,000, so 10000 ms gives 10,000,000,000 ns.
        // Each turn runs the queued main-looper tasks, then sleeps 20 ms so background threads can
        // post their results.
        for (long end = System.nanoTime() + millis * 1000000; !type.isInstance(page(activity)) && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checks again after the loop, so a timeout fails with the name of the page actually
        // shown.
        assertTrue("page " + page(activity) + " is not " + type.getSimpleName(), type.isInstance(page(activity)));
    }

    private static FragmentActivity launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Takes the launcher class from the launch intent, so the test follows whatever the
        // manifest declares.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (FragmentActivity) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    @Before
    public void setUp() throws Exception {
        data = folder.newFile("parent-data.json");
        // REPLACE_EXISTING is needed because newFile has already created the empty target file.
        Files.copy(Paths.get("stubs/server/standin/parent-data.json"), data.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private static FragmentActivity start() throws Exception {
        FragmentActivity activity = launch();
        assertTrue(page(activity) instanceof WelcomeFragment);
        // Runs the tasks due within the next second of looper time, so the splash's delayed
        // hand-over can happen.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        return activity;
    }

    private static void await(View view, long millis) throws InterruptedException {
        for (long end = System.nanoTime() + millis * 1000000; !view.isShown() && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(view.isShown());
    }

    @Test
    public void newDeviceRegistersShowsItsQrAndGoesOnWhenTheParentBinds() throws Exception {
        // Port 0 lets the server choose a free port, which port() then reports to the proxy
        // settings.
        server = ParentServer.start(0, data);
        ParentServer.proxyTo(server.port());
        FragmentActivity activity = start();
        awaitPage(activity, BindFragment.class, 10000);

        // The ueid is assigned during registration, and the QR code's URL must end with it.
        String ueid = AccountInfo.getUeid();
        assertEquals(AppEnvUtils.getMacAddress(), AccountInfo.getWifi());
        assertEquals(AppEnvUtils.getSerial(), AccountInfo.getSerialNumber());
        View page = page(activity).getView();
        String url = ParentPhone.scan((ImageView) page.findViewById(R.id.qr_code));
        assertEquals("http://kid.example/halo/bind/" + ueid, url);
        // Opening the URL plays the parent's bind; after that the page must show bind_success and
        // AccountInfo must record the binding.
        assertTrue(ParentPhone.open(url).startsWith("Bound"));

        await(page.findViewById(R.id.bind_success), 10000);
        assertTrue(AccountInfo.isServerBind());
        awaitPage(activity, PermissionFragment.class, 5000);
    }

    @Test
    public void launcherShowsSplashThenRegistrationWhoseErrorPageRetries() throws Exception {
        int port;
        // Takes a free port and closes it again, so nothing listens there: the first registration
        // fails and the error page appears.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        ParentServer.proxyTo(port);
        FragmentActivity activity = start();
        awaitPage(activity, RegisterFragment.class, 5000);
        View page = page(activity).getView();
        await(page.findViewById(R.id.net_error_page), 10000);

        // Starts the server on that same port, so the retry reaches it without any change to the
        // proxy.
        server = ParentServer.start(port, data);
        page.findViewById(R.id.net_error_retry).performClick();
        awaitPage(activity, BindFragment.class, 10000);
    }
}
