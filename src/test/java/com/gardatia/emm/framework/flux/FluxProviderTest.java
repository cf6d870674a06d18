package com.gardatia.emm.framework.flux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.os.Bundle;
import android.os.IBinder;

import com.velnetec.edu.mate.provider.EduClientProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A store reached the way another process reaches it: ContentResolver.call on EduClientProvider, then
 * StoreIpc and the Flux hub, and back.
 */
@RunWith(RobolectricTestRunner.class)
public class FluxProviderTest {

    /** Test-only store: remembers events, doubles results, reports progress, waits for cancel on "wait". */
    public static class EchoStore extends FluxStore {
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
            return 2 * (Integer) args;
        }

        @Override
        public void handleCallback(final CallbackWrapper callback, Object args) {
            callback.publishProgress(50);
            if ("wait".equals(args)) {
                callback.setOnCancelListener(() -> callback.setResult("canceled"));
            } else {
                callback.setResult("done " + args);
            }
        }

        @Override
        public Object getState() {
            return last;
        }
    }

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

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final String store = EchoStore.class.getName();

    private Object call(String method, Object value) {
        Bundle bundle = new Bundle();
        BundleUtils.putValue(bundle, value);
        return BundleUtils.getValue(resolver.call(EduClientProvider.CONTENT_URI, method, store, bundle));
    }

    /** What Flux.handleForCallback sends from a process other than the stores' one. */
    private Recorder callback(Object value) {
        Recorder recorder = new Recorder();
        Bundle bundle = new Bundle();
        bundle.putBinder("k_binder", recorder.getCallback().asBinder());
        IBinder cancel = (IBinder) call("storecreate_cancellable", null);
        bundle.putBinder("k_cancel", cancel);
        recorder.getCancelToken().setCancelBinder(CancelBinders.Stub.asInterface(cancel));
        BundleUtils.putValue(bundle, value);
        recorder.attach(resolver.call(EduClientProvider.CONTENT_URI, "storehandle_for_callback_ipc", store, bundle).getBinder("k_binder"));
        return recorder;
    }

    @Test
    public void storeServesPostResultCallbackAndCancelThroughProvider() throws Exception {
        Flux flux = Flux.getInstance();
        flux.storeRegistry.addStore(new EchoStore(flux));

        assertNull(call("storehandle_event_ipc", "hello"));
        // results queue behind the event on the flux thread, so the event has run when this returns
        assertEquals(42, call("storehandle_for_result_ipc", 21));
        assertEquals("hello", call("storestate_ipc", null));
        assertEquals("hello", call("storedesc_ipc", null));

        Recorder done = callback("job");
        assertEquals("progress 50", done.events.poll(5, TimeUnit.SECONDS));
        assertEquals("result done job", done.events.poll(5, TimeUnit.SECONDS));

        Recorder waiting = callback("wait");
        assertEquals("progress 50", waiting.events.poll(5, TimeUnit.SECONDS));
        assertNull(waiting.events.poll(200, TimeUnit.MILLISECONDS));
        waiting.getCancelToken().cancel();
        assertEquals("result canceled", waiting.events.poll(5, TimeUnit.SECONDS));
    }
}
