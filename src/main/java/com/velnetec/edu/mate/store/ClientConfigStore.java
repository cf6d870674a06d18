/*
 * Loads the server configuration and spreads it to the other stores. On onPrepared and on request
 * 2, the cached JSON from AccountInfo is parsed, dispatched to CheckUpdateStore listeners and
 * saved into AccountInfo fields. Request 1 starts a network check, and request 3 flushes the log.
 * Activation from ActivationStore clears AppInfo and asks for the preloaded-app list again.
 */
package com.velnetec.edu.mate.store;

import android.text.TextUtils;

import com.gardatia.emm.framework.flux.CallbackWrapper;
import com.gardatia.emm.framework.flux.Flux;
import com.gardatia.emm.framework.flux.FluxStore;
import com.gardatia.emm.framework.flux.StoreAction;
import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.model.AppInfo;
import com.velnetec.edu.mate.request.CheckUpdateRequest;
import com.velnetec.edu.mate.request.PreloadedRequest;
import com.velnetec.edu.mate.store.action.ActivationStore;
import com.velnetec.edu.mate.store.action.CheckUpdateStore;
import com.velnetec.edu.mate.util.Callback;
import com.velnetec.edu.mate.util.JsonUtils;
import com.velnetec.platform.log.ZLog;

import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.CheckUpdateResult;

public class ClientConfigStore extends FluxStore {

    /**
     * Set when a network check starts and cleared in both the success and the failure callback.
     */
    private AtomicBoolean requesting;

    public ClientConfigStore(Flux flux) {
        super(flux);
        requesting = new AtomicBoolean(false);
        registry.bindStore(ActivationStore.class, this);
    }

    @Override
    protected void onPrepared(boolean firstly) {
        super.onPrepared(firstly);
        ZLog.d("ClientConfigStore", "onPrepared");
        applyCachedConfig();
    }


    @Override
    public void handleRequest(CallbackWrapper cw, Object data, int flags) {

        if (data instanceof Integer) {

            switch ((Integer) data) {
                case 1:
                    // The caller's CallbackWrapper is passed along and answered only on a
                    // successful check with status 0.
                    fetchConfig(cw);
                    break;
                case 2:
                    applyCachedConfig();
                    break;
                case 3:
                    ZLog.appenderFlush(true);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void update(StoreAction action, Object data) {

        if (action instanceof ActivationStore) {
            AppInfo.clear();
            PreloadedRequest.preloadIfNeeded();
        }
    }

    private void fetchConfig(CallbackWrapper cw) {
        requesting.set(true);

        new CheckUpdateRequest(new Callback() {
            @Override
            public void onSucceed(Object data) {
                onConfigResult((CheckUpdateResult) data);
            }

            @Override
            public void onFail(Object data) {
                // The failure argument is cast to Void, so it must be null or the cast throws.
                onConfigDone((Void) data);
            }

            public void onConfigResult(CheckUpdateResult data) {
                // The flag is cleared before the result is inspected, so it is reset even when the
                // payload is empty.
                requesting.set(false);

                if (data != null && data.data != null) {
                    if (data.data.status == 0) {
                        // When the status is nonzero or the payload is missing, the caller gets no
                        // result from this method.
                        if (null != cw) {
                            // after the posted code 2, which clears the unbound account
                            postOnFluxThread(() -> sendBackResult(cw, 0));
                        }
                    }
                }
            }
            public void onConfigDone(Void data) {
                requesting.set(false);
            }
        }).checkUpdate();
    }

    private void applyCachedConfig() {

        String cache = AccountInfo.getServerConfig();

        CheckUpdateResult data = JsonUtils.fromJson(cache, CheckUpdateResult.class);

        // When the cache cannot be parsed into a result, nothing is dispatched or saved.
        if (null == data) {
            return;
        }
        if (data.data != null) {
            ZLog.log("ClientConfigStore", "sendActionConfig");
            // Dispatching first lets the bound stores replace their rules before the cached
            // account is cleared for an unbound device.
            registry.dispatch(CheckUpdateStore.class, data);
            saveConfig(data);
            if (!data.data.isBind()) {
                AccountInfo.clear();
            }
        }
    }

    private void saveConfig(CheckUpdateResult data) {
        AccountInfo.setKidName(data.data.kidName);
        AccountInfo.setParentTel(data.data.parentTel);
        AccountInfo.setServerUpgrade(!TextUtils.equals(data.data.softVersion, "1.0.7.1"));
    }
}
