package com.gardatia.emm.framework.flux;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Applies what stores declare through getRequiredStores and getOptionalStores for an action.
 */
class ActionNotifier {

    /**
     * Fails when a store requires, for the action, a store that is not registered.
     */
    static void checkRequiredStores(Flux flux, List<FluxStore> stores, StoreAction action) {
        for (FluxStore store : stores) {
            for (Class<? extends FluxStore> required : store.getRequiredStores(action)) {
                if (flux.storeRegistry.findStore(required) == null) {
                    throw new IllegalStateException(store.getClass().getName() + " requires "
                            + required.getName() + " for " + action);
                }
            }
        }
    }

    /**
     * Orders the stores so that each one comes after the stores of the list it requires or uses for
     * the action.
     */
    static void beforeDispatch(Flux flux, List<FluxStore> stores, StoreAction action) {
        List<FluxStore> ordered = new ArrayList<>(stores.size());
        for (FluxStore store : stores) {
            addAfterDependencies(store, stores, action, ordered, new HashSet<FluxStore>());
        }
        stores.clear();
        stores.addAll(ordered);
    }

    private static void addAfterDependencies(FluxStore store, List<FluxStore> stores, StoreAction action,
                                             List<FluxStore> ordered, Set<FluxStore> path) {
        if (ordered.contains(store) || !path.add(store)) {
            return;
        }
        Set<Class<? extends FluxStore>> dependencies = new HashSet<>(store.getRequiredStores(action));
        dependencies.addAll(store.getOptionalStores(action));
        for (FluxStore other : stores) {
            if (dependencies.contains(other.getClass())) {
                addAfterDependencies(other, stores, action, ordered, path);
            }
        }
        ordered.add(store);
    }
}
