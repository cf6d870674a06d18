/*
 * Runs the app's server-facing requests against a local ParentServer, which every test reaches
 * through the proxy settings applied by ParentServer.proxyTo. Before each test, setUp copies the
 * sample parent data into a temporary file with one device registered and bound, starts the server
 * on it and points AccountInfo at that device. One test asks ClientConfigStore for the rules and
 * reads the result from a Probe bound to CheckUpdateStore and from AccountInfo. The others check a
 * bind request for an unregistered ueid and the preloaded app list fetched after activation.
 */
package com.velnetec.edu.mate.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gardatia.emm.framework.flux.BinderCallback;
import com.gardatia.emm.framework.flux.Flux;
import com.gardatia.emm.framework.flux.FluxStore;
import com.gardatia.emm.framework.flux.StoreAction;
import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.model.AppInfo;
import com.velnetec.edu.mate.store.ClientConfigStore;
import com.velnetec.edu.mate.store.action.ActivationStore;
import com.velnetec.edu.mate.store.action.CheckUpdateStore;
import com.velnetec.edu.mate.util.Callback;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import retrofit.CheckUpdateResult;
import standin.ParentServer;

/**
 * What the parent's server sends reaching the app, against the server's stand-in (reached through
 * the http proxy settings, as the start command does): the rules' way from chkupd through
 * ClientConfigStore to the stores, the bind check of a device the server does not know, and the
 * preinstalled apps fetched when the device is activated.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * Gives each test a fresh file for the server's data, removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Started in setUp and stopped in tearDown, so each test gets its own server and port.
     */
    private ParentServer server;

    /** Subscribes to an action as a store does. */
    static class Probe extends FluxStore {
        /**
         * Holds each update's args in arrival order; tests poll it with a timeout because delivery
         * is not awaited anywhere else.
         */
        final BlockingQueue<Object> got = new LinkedBlockingQueue<>();

        /**
         * Binds this probe in the shared Flux registry, so it receives the same action dispatches
         * as the stores bound to that action.
         */
        Probe(Class<? extends StoreAction> action) throws Exception {
            super(flux());
            registry.bindStore(action, this);
        }

        @Override
        public void update(StoreAction action, Object args) {
            // LinkedBlockingQueue rejects null, so a dispatch without args queues the action
            // itself and still shows up for the test.
            got.add(args == null ? action : args);
        }

        /**
         * Reaches the process-wide Flux through its declared getInstance method; invoking it with
         * a null receiver works only because that method is static.
         */
        static Flux flux() throws Exception {
            Method instance = Flux.class.getDeclaredMethod("getInstance");
            instance.setAccessible(true);
            return (Flux) instance.invoke(null);
        }
    }

    @Before
    public void setUp() throws IOException {
        File data = folder.newFile("parent-data.json");
        // The path is relative to the working directory, so the tests must run where
        // stubs/server/standin/parent-data.json resolves.
        String sample = new String(Files.readAllBytes(new File("stubs/server/standin/parent-data.json").toPath()), StandardCharsets.UTF_8);
        // Both replacements match only that exact spacing; if the sample differs, the file is
        // written unchanged and the device is neither registered nor bound.
        Files.write(data.toPath(), sample.replace("\"devices\": []", "\"devices\": [{\"ueid\": \"h3dev\"}]")
                .replace("\"bound\": \"\"", "\"bound\": \"h3dev\"").getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the server take any free port, which port() then reports for the proxy
        // settings.
        server = ParentServer.start(0, data);
        ParentServer.proxyTo(server.port());
        // Clearing first keeps account values from an earlier test from leaking into this one.
        AccountInfo.clear();
        AccountInfo.setUeid("h3dev");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void rulesReachStoresAndAccount() throws Exception {
        Probe stores = new Probe(CheckUpdateStore.class);
        BinderCallback callback = new BinderCallback() {
            @Override
            public void onSuccess(Object result) {
            }

            @Override
            public void onError(Throwable throwable) {
            }
        };

        // The callback's methods are empty, so the outcome is observed only through the probe and
        // AccountInfo.
        Flux.handleForCallback(ClientConfigStore.class, callback, 1);
        // poll returns null after five seconds without an update, and the next line then fails on
        // rules.data.
        CheckUpdateResult rules = (CheckUpdateResult) stores.got.poll(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("com.example.game"), rules.data.appBans);
        assertEquals("Xiaoming", AccountInfo.getKidName());
        assertEquals("13800138000", AccountInfo.getParentTel());
        assertTrue(AccountInfo.isServerUpgrade());
    }

    @Test
    public void bindCheckOfADeviceTheServerDoesNotKnowFails() throws Exception {
        // Replaces the ueid from setUp with one the server data never registers.
        AccountInfo.setUeid("nobody");
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        new BindCheckRequest(new Callback<Boolean, String>() {
            @Override
            public void onSucceed(Boolean data) {
                got.add("bound");
            }

            @Override
            public void onFail(String data) {
                got.add("not bound");
            }
        }).checkBind();
        // Up to 250 rounds of 20 ms, about five seconds, idling the main looper each round so
        // callbacks posted to it can run.
        for (int i = 0; got.isEmpty() && i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // poll gives null if neither callback ran, which also fails this check.
        assertEquals("not bound", got.poll());
    }

    @Test
    public void activationFetchesPreinstalledApps() throws Exception {
        Flux.actions().dispatch(ActivationStore.class, null);
        // Waits up to 500 rounds of 10 ms without idling the main looper, unlike the bind check
        // above.
        for (int i = 0; AppInfo.getPreloadedApp() == null && i < 500; i++) {
            Thread.sleep(10);
        }
        assertTrue(AppInfo.getPreloadedApp().contains("com.android.browser"));
    }
}
