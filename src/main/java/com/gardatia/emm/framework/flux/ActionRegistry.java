/*
 * Keeps one StoreAction instance per action class, attaches stores to those instances as
 * observers, and hands dispatched actions to a lazily built ActionDispatcher without waiting.
 */
package com.gardatia.emm.framework.flux;

import java.util.HashMap;
import java.util.Map;

public class ActionRegistry {

    private final Map<Class<? extends StoreAction>, StoreAction> actionMap = new HashMap<>();
    private ActionDispatcher dispatcher;
    private Flux flux;

    ActionRegistry(Flux flux) {
        this.flux = flux;
    }

    /**
     * Creates the action through its no-argument constructor the first time its class is bound,
     * and a failure there surfaces as IllegalStateException. The observer is added outside the map
     * lock.
     */
    public void bindStore(Class<? extends StoreAction> actionClass, FluxStore store) {
        StoreAction action;
        synchronized (actionMap) {
            action = actionMap.get(actionClass);
            if (action == null) {
                try {
                    action = actionClass.newInstance();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                actionMap.put(actionClass, action);
            }
        }
        action.addObserver(store);
    }

    void detachAll(FluxStore store) {
        synchronized (actionMap) {
            for (StoreAction action : actionMap.values()) {
                action.removeObserver(store);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void dispatch(Class<? extends StoreAction> actionClass, Object state) {
        final StoreAction action;
        synchronized (actionMap) {
            action = actionMap.get(actionClass);
        }
        // Dispatching a class that no store was ever bound to does nothing.
        if (action == null) {
            return;
        }
        state = action.cast(state);
        // A timeout of -1 queues the action and returns at once.
        getDispatcher().post(action, state, -1);
    }

    synchronized ActionDispatcher getDispatcher() {
        if (dispatcher != null) {
            return dispatcher;
        } else {
            return dispatcher = new ActionDispatcher(flux, flux.handler());
        }
    }
}
