package com.gardatia.emm.framework.flux;

import java.util.Collections;
import java.util.List;

/**
 * Orders stores for a lifecycle step: a store is created and prepared after the stores it depends
 * on, and destroyed and cleaned before them.
 */
class StoreNotifier {

    static void orderStores(Flux flux, List<FluxStore> stores, StoreAction action) {
        ActionNotifier.beforeDispatch(flux, stores, action);
        if (action == StoreAction.destroyAction || action == StoreAction.cleanAction) {
            Collections.reverse(stores);
        }
    }
}
