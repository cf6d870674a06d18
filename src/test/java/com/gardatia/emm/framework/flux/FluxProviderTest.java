/*
 * Runs Flux's cross-process path inside one Robolectric JVM. An EchoStore is registered on the
 * Flux hub and StoresProcessProvider is mounted under EduClientProvider's authority. The test body
 * then clears AppEnvUtils' daemon flag, so its Flux.post, handleForResult and handleForCallback
 * calls act as if made from another process. The provider sets the flag again only while it
 * handles a call. The flag is a private static changed by reflection, which is why the test
 * restores it in a finally block. Results arrive asynchronously, so the test polls fields and
 * reads BlockingQueues with timeouts instead of asserting at once.
 */
package com.gardatia.emm.framework.flux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.provider.EduClientProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Flux's calls made from a process other than the stores' one: they reach the store through
 * ContentResolver.call on EduClientProvider, StoreIpc and the Flux hub, and come back.
 */
@RunWith(RobolectricTestRunner.class)
public class FluxProviderTest {

    /** Test-only store: remembers events, doubles results, reports progress, waits for cancel on "wait". */
    public static class EchoStore extends FluxStore {
        /**
         * Written when the store handles an event and read by the test's sleep loop; volatile
         * makes each write visible to that loop without locking.
         */
        volatile Object last;

        public EchoStore(Flux flux) {
            super(flux);
        }

        @Override
        public void handle(Object args) {
            last = args;
        }

        @Override
        public Object handleForResult(Object args) {
            // The cast is unchecked: only Integer arguments reach this store here, so 21 comes
            // back as 42.
            return 2 * (Integer) args;
        }

        @Override
        public void handleCallback(final CallbackWrapper callback, Object args) {
            // Progress is published before any result, so a Recorder always sees "progress 50" as
            // its first event.
            callback.publishProgress(50);
            if ("wait".equals(args)) {
                // For "wait" no result is set at once; only the cancel listener sets one, so the
                // caller's CancelToken produces "result canceled".
                callback.setOnCancelListener(() -> callback.setResult("canceled"));
            } else {
                callback.setResult("done " + args);
            }
        }
    }

    /** The provider in the stores' process: the test's own calls come from another process. */
    public static class StoresProcessProvider extends EduClientProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The flag is on only for the length of the provider call, so code inside it runs as
            // the stores' process while the caller stays "another process"; finally restores it
            // even if the call throws.
            setDaemonProcess(true);
            try {
                return super.call(method, arg, extras);
            } finally {
                setDaemonProcess(false);
            }
        }
    }

    /**
     * Turns each callback into a string in a queue, so the test thread can block with a timeout
     * and check the order of arrival.
     */
    static class Recorder extends BinderCallback {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        @Override
        public void onSuccess(Object result) {
            events.add("result " + result);
        }

        @Override
        public void onError(Throwable throwable) {
            events.add("error " + throwable);
        }

        @Override
        public void onProgress(Object progress) {
            events.add("progress " + progress);
        }
    }

    private static void setDaemonProcess(boolean daemon) {
        try {
            // The field is static, so set is given a null target; a missing field becomes an
            // AssertionError rather than letting the test run in the wrong mode.
            Field field = AppEnvUtils.class.getDeclaredField("daemonProcess");
            field.setAccessible(true);
            field.set(null, daemon);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void storeServesPostResultCallbackAndCancelToAnotherProcess() throws Exception {
        Flux flux = Flux.getInstance();
        EchoStore store = new EchoStore(flux);
        flux.storeRegistry.addStore(store);
        // Drains the Flux looper so the store registration queued there is done before any call is
        // routed to EchoStore.
        shadowOf(Flux.looper()).idle();
        Robolectric.setupContentProvider(StoresProcessProvider.class, EduClientProvider.CONTENT_URI.getAuthority());
        // From here on the test thread acts as a process other than the stores' one.
        setDaemonProcess(false);
        try {
            Flux.post(EchoStore.class, "hello");
            // Post returns before the store handles the event, so this polls up to 250 × 20 ms,
            // about 5 seconds.
            for (int i = 0; i < 250 && store.last == null; i++) {
                Thread.sleep(20);
            }
            assertEquals("hello", store.last);
            List<String> names = new ArrayList<>(Arrays.asList("a", "b"));
            Flux.post(EchoStore.class, names);
            // Waits for last to move off "hello"; the list must then arrive equal to the one sent
            // after crossing the provider.
            for (int i = 0; i < 250 && "hello".equals(store.last); i++) {
                Thread.sleep(20);
            }
            assertEquals(names, store.last);
            assertEquals(42, Flux.handleForResult(EchoStore.class, 21));

            Recorder done = new Recorder();
            Flux.handleForCallback(EchoStore.class, done, "job");
            assertEquals("progress 50", done.events.poll(5, TimeUnit.SECONDS));
            assertEquals("result done job", done.events.poll(5, TimeUnit.SECONDS));

            Recorder waiting = new Recorder();
            CancelToken token = Flux.handleForCallback(EchoStore.class, waiting, "wait");
            assertEquals("progress 50", waiting.events.poll(5, TimeUnit.SECONDS));
            // Nothing else may arrive within 200 ms, which shows the "wait" job holds its result
            // until the token is canceled.
            assertNull(waiting.events.poll(200, TimeUnit.MILLISECONDS));
            token.cancel();
            assertEquals("result canceled", waiting.events.poll(5, TimeUnit.SECONDS));
        } finally {
            // Sets the flag back to true, so later tests in this JVM see the stores' process
            // again.
            setDaemonProcess(true);
        }
    }
}
