/*
 * Owns the stores at one level of a store tree. The global manager belongs to Flux, and each
 * nested manager belongs to its parent store. It keeps a map from class to store, with one store
 * per exact class. When its own state changes, it moves every store through 0 (none), 1 (created)
 * and 2 (prepared), after ordering them with StoreNotifier for the matching action. Lookups,
 * events, callbacks and result requests reach stores anywhere below this level and are handed to
 * the host's dispatcher. Queued Runnables in pending are drained on each state change, and destroy
 * removes the posted drain task from the host handler.
 */
package com.gardatia.emm.framework.flux;

import android.content.Context;
import android.util.Log;

import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.platform.log.ZLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * 1. Each store has unique enclosing store
 * 2. global store manager is associated with {@link Flux}, others are associated with enclosing Store;
 *
 * @hide
 */
public class StoreManager {

    /**
     * The current state of this manager: 0 (none), 1 (created) or 2 (prepared).
     */
    int state = 0;

    /**
     * Null for the global manager. The parent links and the store directories depend on it.
     */
    final FluxStore parentStore;
    private Flux host;
    private volatile boolean destroyed;

    StoreManager(Flux flux, FluxStore store) {
        host = flux;
        parentStore = store;
    }

    void bindStore(FluxStore fluxStore) {
        // Sets only the parent links. Unlike addStore, it does not put the store in this map.
        fluxStore.parent = this.parentStore;
        fluxStore.storeManager = this;
    }

    /**
     * Written under this manager's lock and drained by runPending. pendingArray is a reusable
     * buffer for one drain round. drainTask runs a drain on the host handler.
     */
    ArrayList<Runnable> pending;
    Runnable[] pendingArray;
    Runnable drainTask = new Runnable() {
        @Override
        public void run() {
            runPending();
        }
    };


    public synchronized FluxStore getStore(Class<? extends FluxStore> clz) {

        // LifeCycle is never in the map, so its lookup is answered from the host.
        if (clz == LifeCycle.class) {
            //拦截获取LifeCycle
            return host.lifeCycle;
        }

        return storeMap.get(clz);
    }

    private final Map<Class<? extends FluxStore>, FluxStore> storeMap = new HashMap<>();

    public synchronized void addStore(FluxStore fluxStore) {
        // The first store of a class is kept. A later store of the same class is logged and
        // dropped.
        if (storeMap.containsKey(fluxStore.getClass())) {
            Log.e("flux", "already add store:" + fluxStore.getClass());
            return;
        }
        fluxStore.parent = parentStore;
        // The manager comes from the parent's childManager, or from host.storeRegistry at the top
        // level, rather than being this object directly as in bindStore.
        fluxStore.storeManager = parentStore != null ? parentStore.childManager : host.storeRegistry;

        storeMap.put(fluxStore.getClass(), fluxStore);
    }

    /**
     * Orders a snapshot of the stores for the clean action, then journals each one's class and
     * current lifecycle state.
     */
    public void journalStores(StoreJournal journal) {
        if (journal != null) {
            List<FluxStore> stores = (List<FluxStore>) snapshotStores(); //拷贝一份
            StoreNotifier.orderStores(host, stores, StoreAction.cleanAction);
            journal.persistStores(stores);
        }
    }

    public FluxStore findStore(Class clz) {
        // Depth-first search: each store is checked before its children. With stores from HashMap
        // iteration, which store is found first follows no set order.
        for (FluxStore or : snapshotStores()) {
            if (or.getClass() == clz) {
                return or;
            }
            if (or.childManager != null) {
                FluxStore fluxStore = or.childManager.findStore(clz);
                if (fluxStore != null) {
                    return fluxStore;
                }
            }
        }
        return null;
    }

    /**
     * Cases fall through on purpose. Going from 0 to 2 runs create and then prepare. Going from 2
     * to 0 runs unprepare and then destroy. Going from 2 to 1 runs only unprepare.
     */
    void transitionStore(final FluxStore store, int state) {
        if (store.lifecycleState < state) {
            switch (store.lifecycleState) {
                case 0:
                    store.create();
                case 1:
                    if (state > 1) {
                        store.prepare();
                    }
            }
        } else {
            switch (store.lifecycleState) {
                case 2:
                    store.unprepare();
                case 1:
                    if (state < 1) {
                        store.destroy();
                    }
            }
        }
        // Recorded only after the calls succeed, so a throwing create or prepare leaves the old
        // code in place.
        store.lifecycleState = state;
    }

    synchronized Iterable<FluxStore> snapshotStores() {
        // The copy is taken under the lock so that callers can iterate without holding it while
        // stores are added.
        return new ArrayList<>(storeMap.values());
    }

    void start() {
        setState(1);
        // The stores move to the new state before any queued work runs.
        runPending();
    }

    void resume() {
        setState(2);
        runPending();
    }

    void pause() {
        setState(1);
        runPending();
    }

    public void destroy() {
        synchronized (this) {
            destroyed = true;
            // Taken under the same lock that runPending uses, so a drain cannot re-post the task
            // while it is being removed.
            host.handler().removeCallbacks(drainTask);
        }
        // Runs outside the lock. Going to 0 is the one state change allowed without a host.
        setState(0);
    }

    /**
     * A missing host is tolerated only when going to 0. Stores are ordered for the new state
     * before each one is transitioned. A failing store is logged and does not stop the others.
     */
    private void setState(int state) {
        if (host == null && state != 0) {
            throw new IllegalStateException("No host");
        }
        // Calling again with the current state does nothing, so stores change only when the
        // manager's state does.
        if (this.state == state) {
            return;
        }
        this.state = state;
        List<FluxStore> stores = (List<FluxStore>) snapshotStores();
        // Stores are ordered by the action that matches the target state. The state is recorded
        // first, so a store that throws is logged and the others still transition.
        if (state == 2) {
            StoreNotifier.orderStores(host, stores, StoreAction.preparedAction);
        } else if (state == 1) {
            StoreNotifier.orderStores(host, stores, StoreAction.createAction);
        } else if (state == 0) {
            StoreNotifier.orderStores(host, stores, StoreAction.destroyAction);
        }
        for (FluxStore store : stores) {
            try {
                transitionStore(store, state);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void cleanStores(StoreJournal journal) {
        List<FluxStore> stores = (List<FluxStore>) snapshotStores(); //拷贝一份
        StoreNotifier.orderStores(host, stores, StoreAction.cleanAction);
        for (FluxStore store : stores) {
            try {
                // Each store's journal rows are removed right after its clean, even when the clean
                // throws.
                store.clean();
            } catch (Throwable throwable) {
                ZLog.d("flux", throwable.toString());
            }

            if (journal != null) {
                journal.removeStores(Collections.singletonList(store));
            }
        }
    }

    public Object getStoreState(Class<? extends FluxStore> clz) {
        FluxStore fluxStore = getStore(clz);
        if (fluxStore != null) {
            return fluxStore.getState();
        }

        // When the class is not at this level, the top-level store here whose subtree holds it
        // answers through findChild. A class found nowhere throws.
        fluxStore = findOwner(clz);
        if (fluxStore != null) {
            return fluxStore.findChild(clz);
        } else {
            throw new IllegalArgumentException("className Not found:" + clz.getName());
        }
    }

    public Object getStoreState(Class<? extends FluxStore> clz, Object key) {
        FluxStore fluxStore = getStore(clz);
        if (fluxStore != null) {
            return fluxStore.getState(key);
        }

        fluxStore = findOwner(clz);
        if (fluxStore != null) {
            return fluxStore.findInChildren(clz, key);
        } else {
            throw new IllegalArgumentException("className Not found");
        }
    }

    /**
     * Returns the store at this level that either is the class or holds it somewhere beneath it,
     * not the deeper store itself.
     */
    FluxStore findOwner(Class<?> clz) {
        for (FluxStore or : snapshotStores()) {
            if (or.getClass() == clz) {
                return or;
            }
            if (or.childManager != null && or.childManager.findStore(clz) != null) {
                return or;
            }
        }
        return null;
    }

    public void dispatchEvent(Class<? extends FluxStore> storeClass, Object event) {
        FluxStore store = findStore(storeClass);
        if (store == null) {
            throw new IllegalArgumentException("className Not found");
        }
        host.actionRegistry.getDispatcher().sendEvent(store, event, -1L);
    }

    public void registerCallback(Class<? extends FluxStore> storeClass, Callback callback, Object key, CancelToken token) {
        FluxStore store = findStore(storeClass);
        if (store == null) {
            throw new IllegalArgumentException("className Not found");
        }
        host.actionRegistry.getDispatcher().postCallback(store, callback, token, key);
    }


    public <T extends ValueMapper> T getInterface(Class<? extends FluxStore> storeClass, Class<T> clz) {
        FluxStore store = findStore(storeClass);
        if (store == null) {
            throw new IllegalArgumentException("className Not found");
        }
        ValueMapper valueMapper = store.asInterface();
        Class<?> remoteClass = valueMapper.getClass();
        // The store's mapper must be assignable to the requested type. Otherwise the exception
        // names both simple class names.
        if (!clz.isAssignableFrom(remoteClass)) {
            throw new IllegalArgumentException(String.format("%s is not compatible with %s", remoteClass.getSimpleName(), clz.getSimpleName()));
        }
        return (T) valueMapper;
    }

    public Object dispatchForResult(Class<? extends FluxStore> storeClass, Object event) throws TimeoutException {
        FluxStore store;
        // LifeCycle is not in any map, so findStore would miss it; it is taken from the host
        // instead.
        if (storeClass == LifeCycle.class) {
            store = host.lifeCycle;
        } else {

            store = findStore(storeClass);
            if (store == null) {
                throw new IllegalArgumentException("className Not found");
            }
        }

        return host.actionRegistry.getDispatcher().sendForResult(store, event, 0L);
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public File getStoreDir() {
        Context c = AppEnvUtils.getAppContext();
        // The global level uses files/store. Each nested level nests under its parent's data
        // directory.
        if (parentStore == null) {
            return new File(c.getFilesDir(), "store");
        } else {
            return new File(parentStore.getDataDir(), "store");
        }
    }

    public File getExternalStoreDir() {
        Context c = AppEnvUtils.getAppContext();
        // Same layout as getStoreDir, rooted at the app's external files directory.
        if (parentStore == null) {
            return new File(c.getExternalFilesDir(null), "store");
        } else {
            return new File(parentStore.getExternalDataDir(), "store");
        }
    }

    void runPending() {
        // Loops until the queue is empty. Work queued while a round runs is picked up in the next
        // round.
        while (true) {
            Runnable[] active;
            int N;
            synchronized (this) {
                if (pending == null || pending.isEmpty()) {
                    break;
                }
                N = pending.size();
                if (pendingArray == null || pendingArray.length < N) {
                    pendingArray = new Runnable[N];
                }
                active = pending.toArray(pendingArray);
                // Taken by this round until it ends, so a drain nested in a task, or on another
                // thread, fills an array of its own.
                pendingArray = null;
                pending.clear();
                // The queue is being drained here, so a posted drainTask is no longer needed.
                host.handler().removeCallbacks(drainTask);
            }

            // Tasks run outside the lock so that they can queue more work. Each slot is cleared
            // after its task runs, so the buffer does not keep finished tasks.
            for (int i = 0; i < N; i++) {
                active[i].run();
                active[i] = null;
            }
            synchronized (this) {
                // The buffer is handed back for the next round to reuse.
                pendingArray = active;
            }
        }
    }

}
