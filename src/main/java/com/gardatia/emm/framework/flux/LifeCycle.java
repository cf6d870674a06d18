package com.gardatia.emm.framework.flux;

import com.velnetec.edu.mate.util.StoreLock;
import com.velnetec.platform.common.util.ObjectUtils;
import com.velnetec.platform.log.ZLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Store at the root of the flux lifecycle. stateCode 0 means stopped and 2 means resumed; 2 is set
 * only when a connection is applied.
 */
public class LifeCycle extends FluxStore {
    /**
     * Must be set through setCallback before onCreate or update runs, because both use it without
     * a null check.
     */
    private static volatile Flux.FluxCallback lifeCallback;
    Object savedContext;
    volatile int stateCode = 0;

    public static Flux.FluxCallback getLifeCallback() {
        return lifeCallback;
    }

    public static void setCallback(Flux.FluxCallback lifeCallback) {
        LifeCycle.lifeCallback = lifeCallback;
    }

    private volatile StoreJournal journal;

    LifeCycle(Flux flux, StoreJournal journal) {
        super(flux);
        this.journal = journal;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        checkRequiredStores();
        StoreLock lock = Flux.getLock();
        try {
            // release sits in finally so the lock is given back even if acquire throws.
            lock.acquire(1, 1, true);
        } finally {
            lock.release();
        }
        journal.restoreState(this);
        // A non-null savedContext with stateCode 0 matches what handleForResult saves. In that case
        // everything is restored, this looper is stopped and readiness is reported, and the store
        // managers are never started.
        if (null != savedContext && stateCode == 0) {
            ZLog.info("flux", ObjectUtils.safeToString(getState()));
            journal.restoreAll();
            getHandler().getLooper().quit();
            lifeCallback.onReady();
            return;
        }
        savedContext = null;
        storeManager.start();
        applyConnectionState(false);
    }

    /**
     * Fails if a store in the tree lacks a store it requires for create, prepared, destroy or
     * clean.
     */
    private void checkRequiredStores() {
        List<StoreAction> events = Arrays.asList(StoreAction.createAction, StoreAction.preparedAction, StoreAction.destroyAction, StoreAction.cleanAction);

        List<FluxStore> list = new ArrayList<FluxStore>();
        collectStores(storeManager, list);
        for (StoreAction action : events) {
            ActionNotifier.checkRequiredStores(controller, list, action);
        }
    }

    /**
     * Pre-order walk: each store is added before its children.
     */
    private void collectStores(StoreManager storeManager, List<FluxStore> list) {
        for (FluxStore store : storeManager.snapshotStores()) {
            list.add(store);
            if (null != store.childManager) {
                collectStores(store.childManager, list);
            }
        }
    }

    @Override
    public void update(StoreAction action, Object args) {
        super.update(action, args);
        applyConnectionState(true);
    }

    /**
     * Steps run in this order: save the args with state 0, pause only if resumed, then destroy,
     * clean, notify and stop the looper. onCreate relies on this saved state to take its restore
     * path.
     */
    @Override
    public Object handleForResult(Object args) {
        savedContext = args;
        storeManager.journalStores(journal);
        journal.saveState(this, 0, args);
        if (stateCode == 2) {
            storeManager.pause();
        }
        storeManager.destroy();
        storeManager.cleanStores(journal);
        stateCode = 0;
        notifyStateChanged();
        handler.getLooper().quit();
        return true;
    }

    /**
     * With immediate true and a connection, stores resume at once and state 2 is saved. With
     * immediate false, resume is posted so it runs after onCreate returns. With no connection,
     * action classes are bound only on the first call, from onCreate.
     */
    private void applyConnectionState(boolean immediate) {
        if (lifeCallback.isConnected()) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    getStoreManager().resume();
                }
            };
            if (immediate) {
                runnable.run();
                stateCode = 2;
                journal.saveState(this, stateCode, savedContext);
                notifyStateChanged();
                registry.detachAll(this);
            } else {
                handler.post(runnable);
            }
        } else {
            if (!immediate) {
                for (Class c : lifeCallback.getActionClasses()) {
                    registry.bindStore(c, this);
                }
            }
        }
    }

    @Override
    public Object getState() {
        return "state:" + stateCode + "\tcontext:" + savedContext;
    }
}
