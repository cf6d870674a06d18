/*
 * Drives the internal push client over WebSocket against a local PushServer and checks the link's
 * life cycle. The client links, receives a pushed command and reports a close when the server
 * stops. It links again once a server returns on the same port, and again after it is stopped and
 * started. The listener is a dynamic proxy that turns callbacks into strings on a queue. await
 * drains that queue while moving Robolectric's clock forward so the client's reconnect delays
 * elapse.
 */
package com.velnetec.platform.zpush;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velnetec.platform.zpush.internal.util.AppContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.PushServer;

/**
 * The push link (LinkSwitcher over SocketTransport) against the push server stand-in: it links,
 * delivers a command, and after the server goes away and comes back it links again through the
 * short link and the backoff; stopped and started again, it links again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushLinkTest {

    /**
     * Filled from the client's callback threads and drained by await, hence a blocking queue.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private PushServer server;
    private com.velnetec.platform.zpush.internal.PushClient client;

    @After
    public void tearDown() {
        if (client != null) {
            client.stop();
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void relinksAfterTheServerComesBack() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        server = PushServer.start(0);
        int port = server.port();
        // The path ends in dev1, the id that server.send addresses below.
        client = new com.velnetec.platform.zpush.internal.PushClient.Builder()
                .setMode(ZPush.TransportType.WebSocket_Only)
                .setHost("127.0.0.1").setPort(port).setPath("/push/dev1")
                .setSecure(false)
                .setListener(recorder())
                .build();
        client.start();
        await("linked");
        server.send("dev1", "{\"cmd\":\"upd\"}");
        await("{\"cmd\":\"upd\"}");

        server.stop();
        await("closed");
        // Restarted on the same port so the client's reconnect attempts reach the new server.
        server = PushServer.start(port);
        await("linked");
        server.send("dev1", "{\"cmd\":\"unlock\",\"code\":123456,\"min\":30}");
        await("{\"cmd\":\"unlock\",\"code\":123456,\"min\":30}");

        client.stop();
        await("closed");
        Thread.sleep(500);
        client.start();
        await("linked");
    }

    /**
     * Waits for the event while the clock moves on, so the switcher's delays pass.
     */
    private void await(String expected) throws InterruptedException {
        // 200 polls of 50 ms each, advancing the clock 500 ms after each miss: at most about 10
        // seconds of real time and 100 seconds of clock time. Events other than the expected one
        // are discarded.
        for (int i = 0; i < 200; i++) {
            String event = events.poll(50, TimeUnit.MILLISECONDS);
            if (expected.equals(event)) {
                return;
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        }
        // Fails with a message naming the event that never came.
        assertTrue("no " + expected, false);
    }

    /**
     * The link's listener: records linking, each pushed message and each close.
     */
    private PushClient.PushTransport recorder() {
        // The handler answers every PushTransport method. The three recorded callbacks add their
        // event and send returns true. Any other method returns false if it returns boolean, 0 if
        // int and null otherwise, so a boolean or int return is never null, which would throw on
        // unboxing.
        return (PushClient.PushTransport) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PushClient.PushTransport.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "onConnected":
                            events.add("linked");
                            break;
                        case "send":
                            events.add((String) args[0]);
                            return true;
                        case "onDisconnected":
                            events.add("closed");
                            break;
                        default:
                            break;
                    }
                    if (method.getReturnType() == boolean.class) {
                        return false;
                    }
                    return method.getReturnType() == int.class ? 0 : null;
                });
    }
}
