/*
 * Queries the version endpoint with the device ueid, OS name and ROM name, and delivers the typed
 * CheckVerResult to the callback. Retrofit converts the body, so only a successful status with a
 * body that has a data section reaches onSucceed. Every other reply and any transport error calls
 * onFail(null).
 */
package com.velnetec.edu.mate.request;

import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.network.RetrofitHolder;
import com.velnetec.edu.mate.util.Callback;
import com.velnetec.platform.log.ZLog;

import retrofit.CheckVerApi;

public class CheckVerRequest {

    /**
     * The error type is String, but the calls in this class pass only null.
     */
    private final Callback<CheckVerApi.CheckVerResult, String> callback;

    public CheckVerRequest(Callback<CheckVerApi.CheckVerResult, String> callback) {
        this.callback = callback;
    }

    public void checkVer() {
        RetrofitHolder.getRetrofit().create(CheckVerApi.CheckVerServer.class)
                .CheckVer("http://api.example/api_device_v1/chkver/", new CheckVerApi.CheckVerApiRequest(AccountInfo.getUeid(), AppEnvUtils.getOsName(), AppEnvUtils.getRomName()))
                .enqueue(new retrofit2.Callback<CheckVerApi.CheckVerResult>() {
                    @Override
                    public void onResponse(retrofit2.Call<CheckVerApi.CheckVerResult> call,
                                  retrofit2.Response<CheckVerApi.CheckVerResult> response) {
                        if (response.isSuccessful()) {
                            CheckVerApi.CheckVerResult result = response.body();
                            if (result != null && result.data != null) {
                                callback.onSucceed(result);
                                return;
                            }
                        }
                        callback.onFail(null);
                        ZLog.d("Request_CheckVerApiRequest", response.toString());
                    }

                    @Override
                    public void onFailure(retrofit2.Call<CheckVerApi.CheckVerResult> call, Throwable throwable) {
                        // Transport errors are logged at info level, while unusable HTTP responses
                        // are logged at debug level.
                        ZLog.info("Request_CheckVerApiRequest", throwable.toString());

                        callback.onFail(null);
                    }
                });
    }
}
