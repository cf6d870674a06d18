/*
 * Flux store that takes no action on requests or messages: handleRequest ignores its input without
 * calling super, and handleMessage returns false.
 */
package com.velnetec.edu.mate.store;

import android.os.Handler;
import android.os.Message;

import com.gardatia.emm.framework.flux.CallbackWrapper;
import com.gardatia.emm.framework.flux.Flux;
import com.gardatia.emm.framework.flux.FluxStore;

public class AppUseStore extends FluxStore implements Handler.Callback {
    public AppUseStore(Flux flux) {
        super(flux);
    }

    @Override
    protected void onPrepared(boolean firstly) {
        super.onPrepared(firstly);
    }

    @Override
    public void handleRequest(CallbackWrapper cw, Object data, int flags) {

    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }
}
