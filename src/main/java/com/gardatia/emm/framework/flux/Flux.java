/*
 * Process-wide entry point to the flux stores. In the daemon process a lazily built singleton owns
 * the action registry, the store manager and a handler thread, and each static call goes straight
 * to the store manager. In any other process the same static calls go over ContentResolver.call to
 * the uri given to init, with arguments and results packed by BundleUtils. init therefore has to
 * run before the first call in either kind of process.
 */
package com.gardatia.emm.framework.flux;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.util.Lazy;
import com.velnetec.edu.mate.util.NamedFileLock;
import com.velnetec.platform.common.scheduler.Scheduler;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Flux {

    /**
     * Ten seconds; ActionDispatcher logs a warning for any store call that takes longer than this.
     */
    public static final long TIMEOUT_MS = TimeUnit.SECONDS.toMillis(10);
    /**
     * Built on the first state() call, from the application context.
     */
    private static final Lazy<ProcessState> lazyState = new Lazy<ProcessState>() {
        @Override
        protected ProcessState create() {
            return createState();
        }

        protected ProcessState createState() {
            return new ProcessState(AppEnvUtils.getAppContext());
        }
    };
    final ActionRegistry actionRegistry;
    final StoreManager storeRegistry;
    LifeCycle lifeCycle;
    private volatile Handler handler;
    private static volatile List<Class<? extends FluxStore>> storeClasses;
    private static volatile Uri uri;
    private static Uri defaultUri;

    /**
     * Stores the store class list and the provider uri in static fields and hands callback to
     * LifeCycle; the daemon singleton reads storeClasses when it is first constructed.
     */
    public static void init(List<Class<? extends FluxStore>> storeClasses, Uri uri, FluxCallback callback) {
        Flux.storeClasses = storeClasses;
        Flux.uri = uri;
        LifeCycle.setCallback(callback);
    }


    /**
     * Only the daemon process may own the stores; anywhere else this throws IllegalStateException
     * instead of building a second set.
     */
    static Flux getInstance() {
        if (!AppEnvUtils.isDaemonProcess()) {
            throw new IllegalStateException("can only be called on daemon process");
        }
        return Holder.INSTANCE;
    }

    public static ActionRegistry actions() {
        return getInstance().actionRegistry;
    }

    /**
     * Builds the registries and binds the LifeCycle as a store before any class from init is
     * registered. It then instantiates each store class through its (Flux) constructor. Any
     * failure, including a null class list, is rethrown as an AssertionError.
     */
    private Flux() {
        try {
            actionRegistry = new ActionRegistry(this);
            storeRegistry = new StoreManager(this, null);
            lifeCycle = new LifeCycle(this, new StoreJournal(storeRegistry));
            storeRegistry.bindStore(lifeCycle);

            registerStores(this);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static Looper looper() {
        return getInstance().handler().getLooper();
    }

    private void registerStores(Flux flux) throws IllegalAccessException,
            InstantiationException, NoSuchMethodException, InvocationTargetException {
        for (Class<? extends FluxStore> storeClass : storeClasses) {
            storeRegistry.addStore(storeClass.getConstructor(Flux.class).newInstance(flux));
        }
    }

    /**
     * Double-checked creation of the single handler thread: the volatile field lets later callers
     * skip the lock, and the second null check inside it stops concurrent first callers from
     * starting two threads.
     */
    Handler handler() {
        if (handler != null) {
            return handler;
        }
        synchronized (this) {
            if (handler == null) {
                final HandlerThread thread = new HandlerThread("emm-daemon-ht");
                thread.start();
                Handler handler = new Handler(thread.getLooper());
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        lifeCycle.create();
                    }
                };
                // Posted right after the thread starts, so lifeCycle.create runs before
                // any other work posted to this handler; the field is set only after that post.
                handler.post(runnable);
                this.handler = handler;
            }
        }
        return handler;
    }

    StateHolder state() {
        return lazyState.get().getStateHolder();
    }

    /**
     * Outside the daemon a null reply from the provider yields null; inside it the state comes
     * straight from the store manager.
     */
    public static Object get(Class<?> storeClass) {
        final Bundle bundle;
        if (!AppEnvUtils.isDaemonProcess()) {
            ContentResolver resolver = AppEnvUtils.getAppContext().getContentResolver();
            bundle = resolver.call(uri, "storestate_ipc", storeClass.getName(), null);
            if (bundle == null) {
                return null;
            }
            return BundleUtils.getValue(bundle);
        } else {
            return getInstance().storeRegistry.getStoreState((Class<? extends FluxStore>) storeClass);
        }
    }

    public static String describe(Class<?> storeClass) {
        if (!AppEnvUtils.isDaemonProcess()) {
            ContentResolver resolver = AppEnvUtils.getAppContext().getContentResolver();
            Bundle bundle = resolver.call(uri, "storedesc_ipc", storeClass.getName(), null);
            if (bundle == null) {
                return null;
            }
            return (String) BundleUtils.getValue(bundle);
        } else {
            return getInstance().storeRegistry.getStore((Class<? extends FluxStore>) storeClass).dump();
        }
    }

    /**
     * The argument travels in the extras bundle, so it has to be a type BundleUtils.putValue
     * accepts, or the call throws before any IPC happens.
     */
    public static Object getWithArg(Class<?> storeClass, Object arg) {
        if (!AppEnvUtils.isDaemonProcess()) {
            ContentResolver resolver = AppEnvUtils.getAppContext().getContentResolver();
            Bundle bundle = new Bundle();
            BundleUtils.putValue(bundle, arg);
            bundle = resolver.call(uri, "storestate_spec_type_ipc"
                    , storeClass.getName(), bundle);
            if (bundle == null) {
                return null;
            } else {
                return BundleUtils.getValue(bundle);
            }
        } else {
            return getInstance().storeRegistry.getStoreState((Class<? extends FluxStore>) storeClass, arg);
        }
    }

    /**
     * Fire-and-forget delivery of params to one store; the remote path ignores the provider's
     * reply.
     */
    public static void post(final Class<? extends FluxStore> storeClass, final Object params) {
        if (!AppEnvUtils.isDaemonProcess()) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ContentResolver resolver = AppEnvUtils.getAppContext().getContentResolver();
                    Bundle bundle = new Bundle();
                    BundleUtils.putValue(bundle, params);
                    resolver.call(uri, "storehandle_event_ipc",
                            storeClass.getName(), bundle);
                }
            };
            // Keeps the blocking provider call off the main thread; any other thread makes the
            // call directly and blocks until it returns.
            if (AppEnvUtils.isMainThread()) {
                // remote action are executed in background thread
                Scheduler.getInstance().submitBackground(runnable);
            } else {
                runnable.run();
            }

        } else {
            getInstance().storeRegistry.dispatchEvent(storeClass, params);
        }
    }

    /**
     * A local TimeoutException is swallowed, so a timed-out request and a store that produced null
     * both come back as null.
     */
    public static Object handleForResult(Class<? extends FluxStore> storeClass, Object params) {
        if (!AppEnvUtils.isDaemonProcess()) {
            ContentResolver resolver = AppEnvUtils.getAppContext().getContentResolver();
            Bundle bundle = new Bundle();
            BundleUtils.putValue(bundle, params);
            bundle = resolver.call(uri, "storehandle_for_result_ipc",
                    storeClass.getName(), bundle);
            return BundleUtils.getValue(bundle);
        } else {
            final Flux f = getInstance();
            try {
                return f.storeRegistry.dispatchForResult(storeClass, params);
            } catch (TimeoutException e) {
                // ignore
            }
            return null;
        }
    }

    /**
     * Remotely the steps run in order. The callback's binder is packed, and a cancel binder is
     * fetched from the provider and wired into the cancel token before the request is sent. The
     * binder in the reply is then attached to callback. Locally the callback and token are
     * registered with the store manager directly. Either way the caller gets back the token used
     * to cancel.
     */
    public static CancelToken handleForCallback(Class<? extends FluxStore> storeClass,
                                                BinderCallback callback, Object params) {
        if (!AppEnvUtils.isDaemonProcess()) {
            Context context = AppEnvUtils.getAppContext();
            Bundle bundle = new Bundle();
            bundle.putBinder("k_binder", callback.getCallback().asBinder());

            // create cancellable
            ContentResolver resolver = context.getContentResolver();
            IBinder cancel = (IBinder) BundleUtils.getValue(
                    resolver.call(uri, "storecreate_cancellable", null, null));
            bundle.putBinder("k_cancel", cancel);
            callback.getCancelToken().setCancelBinder(CancelBinders.Stub.asInterface(cancel));

            BundleUtils.putValue(bundle, params);
            Bundle result = context.getContentResolver().call(uri,
                    "storehandle_for_callback_ipc", storeClass.getName(), bundle);
            result.setClassLoader(Flux.class.getClassLoader());
            callback.attach(result.getBinder("k_binder"));
            return callback.getCancelToken();
        } else {
            getInstance().storeRegistry.registerCallback(storeClass, callback.getCallback(), params,
                    callback.getCancelToken());
            return callback.getCancelToken();
        }
    }

    /**
     * A null params sends no extras bundle. Locally the store's ValueMapper maps params
     * synchronously on the caller's thread.
     */
    public static Object handleImmediate(Class<? extends FluxStore> storeClass, Object params) {
        if (!AppEnvUtils.isDaemonProcess()) {
            Context context = AppEnvUtils.getAppContext();
            Bundle bundle = null;
            if (params != null) {
                bundle = new Bundle();
                BundleUtils.putValue(bundle, params);
            }
            ContentResolver resolver = context.getContentResolver();
            bundle = resolver.call(uri, "storehandle_immediate_ipc", storeClass.getName(), bundle);
            return BundleUtils.getValue(bundle);
        } else {
            return getInstance().storeRegistry.getInterface(storeClass, ValueMapper.class).map(params);
        }
    }

    /**
     * Parsed on first use and cached in the static field.
     */
    static Uri getDefaultUri() {
        if (defaultUri == null) {
            defaultUri = Uri.parse("content://com.gardatia.emm.android.store");
        }
        return defaultUri;
    }

    /**
     * Returns a new lock object on each call, each one named "flux".
     */
    public static NamedFileLock getLock() {
        return new NamedFileLock(AppEnvUtils.getAppContext(), "flux");
    }

    /**
     * Holder idiom: the JVM builds INSTANCE once, on the first getInstance call that reaches this
     * class.
     */
    private static class Holder {
        static final Flux INSTANCE = new Flux();
    }

    /**
     * Hooks handed to LifeCycle through init.
     */
    public static interface FluxCallback {

        String serialize(Object body);

        Object deserialize(String raw);

        boolean isConnected();

        List<Class<? extends StoreAction>> getActionClasses();

        void onReady();
    }

}
