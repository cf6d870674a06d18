/*
 * Asks the server whether this device, identified by its stored ueid, is bound, and reports the
 * answer to a callback. A reply with status 1 marks the device bound in AccountInfo, dispatches an
 * ActivationStore action, posts event 1 to PushStore and then calls onSucceed(true). Every other
 * outcome calls onFail(null).
 */
package com.velnetec.edu.mate.request;

import com.gardatia.emm.framework.flux.Flux;
import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.network.RetrofitHolder;
import com.velnetec.edu.mate.store.PushStore;
import com.velnetec.edu.mate.store.action.ActivationStore;
import com.velnetec.edu.mate.util.Callback;
import com.velnetec.edu.mate.util.ToastUtils;
import com.velnetec.platform.log.ZLog;

import retrofit.BindCheckApi;

/**
 * 请求检测绑定状态
 */
public class BindCheckRequest {

    /**
     * Receives onSucceed(true) when the device is bound and onFail(null) otherwise; it is never
     * given onSucceed(false).
     */
    private final Callback<Boolean, String> callback;

    public BindCheckRequest(Callback<Boolean, String> callback) {
        this.callback = callback;
    }

    public void checkBind() {
        // The ueid is read from AccountInfo when checkBind is called, not when the reply arrives.
        // The call is queued asynchronously on the shared Retrofit instance.
        RetrofitHolder.getRetrofit().create(BindCheckApi.BindCheckServer.class).BindCheck("http://api.example/api_device_v1/chkbind/", new BindCheckApi.BindCheckRequest(AccountInfo.getUeid())).enqueue(new retrofit2.Callback<BindCheckApi.BindCheckResult>() {
            @Override
            public void onResponse(retrofit2.Call<BindCheckApi.BindCheckResult> call, retrofit2.Response<BindCheckApi.BindCheckResult> response) {
                if (response.isSuccessful()) {
                    BindCheckApi.BindCheckResult bindCheckResult = response.body();
                    // A missing body, missing data or any status other than 1 falls through to
                    // onFail and leaves the stored bind flag untouched.
                    if (bindCheckResult != null && bindCheckResult.data != null && bindCheckResult.data.status == 1) {
                        AccountInfo.setServerBind(true);
                        Flux.actions().dispatch(ActivationStore.class, null);
                        Flux.post(PushStore.class, 1);
                        callback.onSucceed(true);
                        return;
                    }
                }

                callback.onFail(null);
                ZLog.d("Request_BindCheckRequest", response.toString());
            }

            @Override
            public void onFailure(retrofit2.Call<BindCheckApi.BindCheckResult> call, Throwable throwable) {
                // Only transport failures show the network error toast. An HTTP error or an
                // unbound reply fails without one.
                ToastUtils.showToastRes(AppEnvUtils.getAppContext(), R.string.net_error_toast);

                callback.onFail(null);
                ZLog.d("Request_BindCheckRequest", throwable.toString());
            }
        });
    }
}
