package com.gardatia.emm.framework.flux;

import android.content.Context;

/**
 * State shared by the stores of this process.
 */
class ProcessState {

    private final StateHolder stateHolder;

    ProcessState(Context context) {
        stateHolder = new StateHolder(context);
    }

    StateHolder getStateHolder() {
        return stateHolder;
    }
}
