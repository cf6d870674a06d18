package com.velnetec.edu.mate.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gardatia.emm.framework.flux.BinderCallback;
import com.gardatia.emm.framework.flux.Flux;
import com.gardatia.emm.framework.flux.FluxStore;
import com.gardatia.emm.framework.flux.StoreAction;
import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.model.AppInfo;
import com.velnetec.edu.mate.storage.StorageDirs;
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
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import retrofit.CheckUpdateResult;
import retrofit.CheckVerApi;
import retrofit.FeedbackApi;
import standin.ParentServer;

/**
 * The requests to the parent's server, each through its request class against the server's
 * stand-in (reached through the http proxy settings, as the start command does), and the rules'
 * way from chkupd through ClientConfigStore to the stores.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File data;
    private ParentServer server;

    /** One callback's answer; Retrofit hands some on the main looper, so waiting runs it. */
    static class Answer<T, F> implements Callback<T, F> {
        volatile Boolean succeeded;
        volatile Object value;

        @Override
        public void onSucceed(T data) {
            value = data;
            succeeded = true;
        }

        @Override
        public void onFail(F data) {
            value = data;
            succeeded = false;
        }

        Answer<T, F> await() throws InterruptedException {
            for (int i = 0; succeeded == null; i++) {
                if (i > 1000) {
                    fail("no answer");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return this;
        }
    }

    /** Subscribes to an action as a store does. */
    static class Probe extends FluxStore {
        final BlockingQueue<Object> got = new LinkedBlockingQueue<>();

        Probe(Class<? extends StoreAction> action) throws Exception {
            super(flux());
            registry.bindStore(action, this);
        }

        @Override
        public void update(StoreAction action, Object args) {
            got.add(args == null ? action : args);
        }

        static Flux flux() throws Exception {
            Method instance = Flux.class.getDeclaredMethod("getInstance");
            instance.setAccessible(true);
            return (Flux) instance.invoke(null);
        }
    }

    @Before
    public void setUp() throws IOException {
        data = folder.newFile("parent-data.json");
        String sample = new String(Files.readAllBytes(new File("stubs/server/standin/parent-data.json").toPath()), StandardCharsets.UTF_8);
        write(sample.replace("\"devices\": []", "\"devices\": [{\"ueid\": \"h3dev\", \"mac\": \"m\", \"serial\": \"s\"}]"));
        server = ParentServer.start(0, data);
        ParentServer.proxyTo(server.port());
        AccountInfo.clear();
        AccountInfo.setUeid("h3dev");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void write(String text) throws IOException {
        Files.write(data.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read() throws IOException {
        return new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
    }

    /** What the parent's phone does with a QR code's URL. */
    private static String open(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            byte[] bytes = new byte[4096];
            return new String(bytes, 0, Math.max(0, in.read(bytes)), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void registerGivesNewDeviceItsIdAndFailsWithoutServer() throws Exception {
        AccountInfo.clear();
        Answer<Boolean, String> answer = new Answer<>();
        new RegisterRequest(answer).register();

        assertTrue(answer.await().succeeded);
        assertEquals(false, answer.value);
        String ueid = AccountInfo.getUeid();
        assertNotNull(ueid);
        assertTrue(read().contains("\"ueid\": \"" + ueid + "\""));

        server.stop();
        Answer<Boolean, String> offline = new Answer<>();
        new RegisterRequest(offline).register();
        assertFalse(offline.await().succeeded);
        assertNull(offline.value);
    }

    @Test
    public void bindCheckSucceedsOnceParentOpensBindUrlAndActivatesDevice() throws Exception {
        Answer<Boolean, String> unbound = new Answer<>();
        new BindCheckRequest(unbound).checkBind();
        assertFalse(unbound.await().succeeded);
        assertFalse(AccountInfo.isServerBind());

        Probe activation = new Probe(ActivationStore.class);
        assertTrue(open("http://kid.example/halo/bind/h3dev").startsWith("Bound"));
        Answer<Boolean, String> bound = new Answer<>();
        new BindCheckRequest(bound).checkBind();

        assertTrue(bound.await().succeeded);
        assertTrue(AccountInfo.isServerBind());
        assertNotNull(activation.got.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void rulesReachStoresAndUnboundDeviceAnswersZero() throws Exception {
        write(read().replace("\"bound\": \"\"", "\"bound\": \"h3dev\""));
        Probe stores = new Probe(CheckUpdateStore.class);
        BlockingQueue<Object> home = new LinkedBlockingQueue<>();
        BinderCallback callback = new BinderCallback() {
            @Override
            public void onSuccess(Object result) {
                home.add(result);
            }

            @Override
            public void onError(Throwable throwable) {
                home.add(throwable);
            }
        };

        Flux.handleForCallback(ClientConfigStore.class, callback, 1);
        CheckUpdateResult rules = (CheckUpdateResult) stores.got.poll(5, TimeUnit.SECONDS);
        assertTrue(rules.data.isBind());
        assertFalse(rules.data.isStrictMode());
        assertEquals(Arrays.asList("com.example.game"), rules.data.appBans);
        assertEquals("com.example.video", rules.data.appAllows.get(0).app);
        assertEquals("21", rules.data.appAllows.get(0).allowRange.get(0).toHour);
        assertEquals(3, rules.data.maxHour);
        assertEquals("22", rules.data.DevBanRange.get(0).fromHour);
        assertEquals("Xiaoming", AccountInfo.getKidName());
        assertEquals("13800138000", AccountInfo.getParentTel());
        assertTrue(AccountInfo.isServerUpgrade());

        write(read().replace("\"bound\": \"h3dev\"", "\"bound\": \"\""));
        Flux.handleForCallback(ClientConfigStore.class, callback, 1);
        assertEquals(0, home.poll(5, TimeUnit.SECONDS));
        assertNull(AccountInfo.getUeid());
        assertFalse(((CheckUpdateResult) stores.got.poll(5, TimeUnit.SECONDS)).data.isBind());
    }

    @Test
    public void checkVerGivesNewestVersion() throws Exception {
        Answer<CheckVerApi.CheckVerResult, String> answer = new Answer<>();
        new CheckVerRequest(answer).checkVer();

        assertTrue(answer.await().succeeded);
        CheckVerApi.CheckVerResult result = (CheckVerApi.CheckVerResult) answer.value;
        assertEquals("1.0.8.0", result.data.ver);
        assertEquals("http://api.example/download/edu-mate-1.0.8.0.apk", result.data.downUrl);
    }

    @Test
    public void feedbackSendsTextAndLogs() throws Exception {
        Files.write(new File(StorageDirs.getAppLogDir(), "h3.log").toPath(), "h3 log line".getBytes(StandardCharsets.UTF_8));
        Answer<FeedbackApi.FeedbackResult, String> answer = new Answer<>();
        new FeedbackRequest(answer).uploadFeedback("too strict");

        assertTrue(answer.await().succeeded);
        String received = read();
        assertTrue(received.contains("\"type\": \"too strict\""));
        assertTrue(received.contains("h3 log line"));
    }

    @Test
    public void checkAdaptGivesAdaptationConfig() throws Exception {
        Answer<String, String> answer = new Answer<>();
        new CheckAdaptRequest(answer).checkAdapt();

        assertTrue(answer.await().succeeded);
        assertTrue(((String) answer.value).contains("400-000-0000"));
    }

    @Test
    public void preloadSavesPreinstalledApps() throws Exception {
        PreloadedRequest.preloadIfNeeded();
        for (int i = 0; AppInfo.getPreloadedApp() == null && i < 500; i++) {
            Thread.sleep(10);
        }
        assertTrue(AppInfo.getPreloadedApp().contains("com.android.browser"));
    }

    @Test
    public void reportActIsRecorded() throws Exception {
        Answer<Void, Void> answer = new Answer<>();
        ReportActRequest.report("unlock", "com.example.game", answer);

        assertTrue(answer.await().succeeded);
        assertTrue(read().contains("\"packageName\": \"com.example.game\""));
    }
}
