/*
 * Base class for stores driven by a Flux controller, which calls create, prepare, unprepare, clean
 * and destroy. Each of these clears initialized, times the matching overridable hook against
 * Flux.TIMEOUT_MS, and throws unless the hook's super implementation set initialized again.
 * Requests enter through handleRequest, which picks handle, handleForResult or handleCallback from
 * the callback and the flag bits. A store may own a child StoreManager that the lifecycle steps
 * start, resume, pause, clean or destroy in turn. State changes are announced on a Uri built from
 * the parent chain, and posted work runs on the Handler made in onCreate.
 */
package com.gardatia.emm.framework.flux;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.platform.common.util.ObjectUtils;
import com.velnetec.platform.log.ZLog;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class FluxStore {
    protected Context context;
    volatile int lifecycleState = 0;
    Flux controller;
    protected ActionRegistry registry;

    public FluxStore(Flux controller) {
        this.controller = controller;
        registry = controller.actionRegistry;
        context = AppEnvUtils.getAppContext();
    }

    public void update(StoreAction action, Object args) {

    }

    public void handle(Object args) {
    }

    public void handleCallback(CallbackWrapper callback, Object args) {
    }

    /**
     * With no callback the request runs through handle and nothing comes back. Otherwise
     * handleForResult's value is delivered at once through the callback, or handleCallback takes
     * over completing the callback, possibly later on another thread.
     */
    public void handleRequest(CallbackWrapper callback, Object args, int flags) {
        if (null == callback) {
            handle(args);
            return;
        } else {
            // Only the lowest bit is tested, so flags 1 or 3 take the synchronous result path
            // while 0 or 2 go to handleCallback.
            if ((flags & 1) != 0) {
                callback.setResult(handleForResult(args));
                return;
            }
            handleCallback(callback, args);
        }
    }

    public Object handleForResult(Object args) {
        return null;
    }

    public void sendBackResult(CallbackWrapper callback, Object object) {
        callback.setResult(object);
    }

    /**
     * Null until getChildStoreManager creates it; while it is null, every lifecycle step and
     * lookup skips child handling.
     */
    StoreManager childManager;
    protected FluxStore parent;
    StoreManager storeManager;
    protected volatile Handler handler;
    /**
     * Last state published by notifyStateChanged, kept so that an unchanged state is not announced
     * twice.
     */
    private Object lastState;
    /**
     * Read only by onCreate, so it takes effect only when set before the handler exists.
     */
    private Handler.Callback handlerCallback;

    /**
     * The no-argument Handler binds to the calling thread's Looper, so create must run on a thread
     * that has one. Overrides must call super, or create throws.
     */
    protected void onCreate() {
        if (null != handlerCallback) {
            handler = new Handler(handlerCallback);
        } else {
            handler = new Handler();
        }
        initialized = true;
    }


    public void setCallback(Handler.Callback callback) {
        if (handler != null) {
            ZLog.error("flux", "setCallback must be called before handler is  instantiated");
        } else {
            handlerCallback = callback;
        }
    }

    protected void markInitialized() {
        initialized = true;
    }

    /**
     * Cleared by each lifecycle driver before its hook and set again by the base hook; a value
     * still false afterwards means an override skipped super.
     */
    boolean initialized;

    /**
     * firstly is true when the controller's LifeCycle has stateCode 0 at the time prepare runs.
     */
    protected void onPrepared(boolean firstly) {
        markInitialized();
    }

    void prepare() {
        initialized = false;
        // The timing brackets only the hook, not the child manager call that follows it.
        long now = SystemClock.elapsedRealtime();
        onPrepared(controller.lifeCycle.stateCode == 0);
        long time = SystemClock.elapsedRealtime() - now;
        if (time > Flux.TIMEOUT_MS) {
            ZLog.warn("flux", "onPrepared anr:" + time + "\t" + getClass().getSimpleName());
        }
        if (!initialized) {
            throw new IllegalStateException("super onPrepared not called");
        }
        // Children resume only after this store's own hook has succeeded, so a parent is prepared
        // before its children.
        if (null != childManager) {
            childManager.resume();
        }
    }

    void create() {
        initialized = false;
        long now = SystemClock.elapsedRealtime();
        onCreate();
        long time = SystemClock.elapsedRealtime() - now;
        if (time > Flux.TIMEOUT_MS) {
            ZLog.warn("flux", "onCreate anr:" + time + "\t" + getClass().getSimpleName());
        }
        if (!initialized) {
            throw new IllegalStateException("super onCreate not called");
        }
        if (null != childManager) {
            childManager.start();
        }

    }

    protected void onUnprepared() {
        initialized = true;
    }

    void unprepare() {
        initialized = false;
        long now = SystemClock.elapsedRealtime();
        onUnprepared();
        long time = SystemClock.elapsedRealtime() - now;
        if (time > Flux.TIMEOUT_MS) {
            ZLog.warn("flux", "onUnPrepared anr:" + time + "\t" + getClass().getSimpleName());
        }
        if (!initialized) {
            throw new IllegalStateException("super onUnPrepared not called");
        }
        // Children are paused after the parent's hook, mirroring the order used by prepare.
        if (null != childManager) {
            childManager.pause();
        }
    }

    /**
     * Default mapper returned by asInterface; every map call throws, so a usable mapper has to
     * come from an override.
     */
    protected class StoreStub implements ValueMapper {

        @Override
        public Object map(Object val) {
            throw new UnsupportedOperationException();
        }
    }

    public Object getState(Object args) {
        return null;
    }

    private Uri uri;

    /**
     * Publishes only when getState() differs from the last published value, so two calls with the
     * same state notify just once.
     */
    public void notifyStateChanged() {
        Object state = getState();
        if (ObjectUtils.equal(lastState, state)) {
            return;
        }
        lastState = state;
        notifyChanged(lastState);
    }

    public void notifyChanged() {

        notifyChanged(null);
    }

    /**
     * The Uri is computed on the first notification and then cached, so later changes to parent do
     * not alter it. Nothing is sent once the store manager reports destroyed, although the log
     * line is still written.
     */
    public void notifyChanged(Object args) {
        if (uri == null) {
            uri = getUri();
        }

        // Every notification is logged except those from a class whose simple name is
        // ActivityRecordStore.
        if (!"ActivityRecordStore".equals(getClass().getSimpleName())) {
            ZLog.info("flux", "notifyChanged:" + getClass().getSimpleName() + "\t" + ObjectUtils.safeToString(getState()));
        }
        if (!isDestroyed()) {
            controller.state().notifyChange(uri, null, false, args);
        }
    }

    public <T extends ValueMapper> ValueMapper asInterface() {
        return new StoreStub();
    }

    public Object getState() {
        return null;
    }

    /**
     * Overrides must call super, both to set initialized and to keep registry.detachAll.
     */
    protected void onDestroyed() {
        initialized = true;
        registry.detachAll(this);
    }

    protected void onCleaned() {
        initialized = true;
    }

    /**
     * Unlike create and prepare, children are cleaned before this store's own hook runs, so
     * onCleaned sees its children already cleaned.
     */
    void clean() {
        if (null != childManager) {
            childManager.cleanStores(null);
        }
        initialized = false;
        long now = SystemClock.elapsedRealtime();
        onCleaned();
        long time = SystemClock.elapsedRealtime() - now;
        if (time > Flux.TIMEOUT_MS) {
            ZLog.warn("flux", "onClean anr:" + time + "\t" + getClass().getSimpleName());
        }
        if (!initialized) {
            throw new IllegalStateException("super onClean not called:" + getClass().getSimpleName());
        }
    }

    void destroy() {
        // Children are destroyed before the parent's onDestroyed, which then detaches this store
        // from the registry.
        if (null != childManager) {
            childManager.destroy();
        }
        initialized = false;
        long now = SystemClock.elapsedRealtime();
        onDestroyed();
        long time = SystemClock.elapsedRealtime() - now;
        if (time > Flux.TIMEOUT_MS) {
            ZLog.warn("flux", "onDestroy anr:" + time + "\t" + getClass().getSimpleName());
        }
        if (!initialized) {
            throw new IllegalStateException("super onDestroy not called" + getClass());
        }
    }

    Uri getUri() {
        return buildUri(this);
    }

    /**
     * Recurses up the parent chain: a store B whose parent is A gets the default Uri, then A's
     * full class name, then B's.
     */
    private Uri buildUri(FluxStore store) {
        if (null != store.parent) {
            return Uri.withAppendedPath(buildUri(store.parent), store.getClass().getName());
        } else {
            return Uri.withAppendedPath(Flux.getDefaultUri(), store.getClass().getName());
        }
    }

    /**
     * Recursive text form: this store's state, then, if it has children, a bracketed block holding
     * each child's simple name and dump, separated by blank lines.
     */
    public String dump() {
        StringBuilder builder = new StringBuilder();
        builder.append(ObjectUtils.safeToString(getState()));
        if (null != childManager) {
            builder.append("\n[\n") ;
            Iterator<FluxStore> iterator = childManager.snapshotStores().iterator();
            while (iterator.hasNext()) {
                FluxStore store = iterator.next();
                builder.append(store.getClass().getSimpleName()).append(":\t").append(store.dump());
                if (iterator.hasNext()) {
                    builder.append("\n\n");
                }
            }
            builder.append("\n]") ;

        }
        return builder.toString();
    }

    /**
     * One empty set is returned by both default dependency methods, so every store that does not
     * override them gets the same instance.
     */
    private static final Set<Class<? extends FluxStore>> noStores = new HashSet<>();

    protected Set<Class<? extends FluxStore>> getRequiredStores(StoreAction action) {
        return noStores;
    }

    protected Set<Class<? extends FluxStore>> getOptionalStores(StoreAction action) {
        return noStores;
    }

    /**
     * Creating the manager here makes later lifecycle steps drive the children; it is never
     * cleared afterwards.
     */
    public final StoreManager getChildStoreManager() {
        if (null == childManager) {
            createChildManager();
        }
        return childManager;
    }

    void createChildManager() {
        childManager = new StoreManager(controller, this);
    }

    /**
     * Returns null when this store has no children at all; otherwise the child manager resolves
     * the state for that store class.
     */
    protected Object findInChildren(Class<? extends FluxStore> key, Object state) {
        if (null == childManager) {
            return null;
        }
        return childManager.getStoreState(key, state);
    }

    public Handler getHandler() {
        return handler;
    }

    protected Object findChild(Class<? extends FluxStore> key) {
        if (null == childManager) {
            return null;
        }
        return childManager.findStore(key);
    }

    public Flux getController() {
        return controller;
    }

    /**
     * Runs the task inline when called on the handler's looper thread, otherwise queues it. This
     * needs create to have run, because handler is only assigned in onCreate.
     */
    public void runOnFluxThread(final Runnable runnable) {
        if (runnable == null) {
            throw new IllegalArgumentException();
        }

        if (Looper.myLooper() == handler.getLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /**
     * Always queues the task, even when the caller is already on the handler's thread, so it runs
     * after the current message.
     */
    public void postOnFluxThread(final Runnable runnable) {
        if (runnable == null) {
            throw new IllegalArgumentException();
        }
        handler.post(runnable);
    }

    public void postOnFluxThreadDelayed(final Runnable runnable, long delay) {
        if (runnable == null) {
            throw new IllegalArgumentException();
        }
        handler.postDelayed(runnable, delay);
    }

    public final StoreManager getStoreManager() {
        return storeManager;
    }

    public boolean isDestroyed() {
        return storeManager.isDestroyed();
    }

    /**
     * The folder is named by the simple class name, so two store classes with the same simple name
     * in different packages resolve to one folder.
     */
    private File dataDirectory(boolean create) {
        File file = new File(storeManager.getStoreDir(), getClass().getSimpleName());
        if (!file.isDirectory() && create) {
            file.mkdirs();
        }
        return file;
    }

    public File getDataDir() {
        return dataDirectory(true);
    }

    private File externalDirectory(boolean create) {
        File file = new File(storeManager.getExternalStoreDir(), getClass().getSimpleName());
        if (!file.isDirectory() && create) {
            file.mkdirs();
        }
        return file;
    }

    public File getExternalDataDir() {
        return externalDirectory(true);
    }
}
