/*
 * Sends the device ueid, OS name and a fixed client version string to the update-check endpoint,
 * then passes the parsed CheckUpdateResult to the callback. The parsing and its effects on
 * AccountInfo and ClientConfigStore come from BaseRequest.parseCheckUpdateResponse.
 */
package com.velnetec.edu.mate.request;

import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.network.RetrofitHolder;
import com.velnetec.edu.mate.util.Callback;

import okhttp3.ResponseBody;

import retrofit.CheckUpdateApi;
import retrofit.CheckUpdateResult;

/**
 * 保持设备状态与后台同步
 */
public class CheckUpdateRequest extends BaseRequest {

    /**
     * onFail always receives null. onSucceed can also receive null when parsing fails.
     */
    private Callback<CheckUpdateResult, Void> callback;

    public CheckUpdateRequest(Callback<CheckUpdateResult, Void> callback) {
        this.callback = callback;
    }

    public void checkUpdate() {
        RetrofitHolder.getSyncRetrofit()
                .create(CheckUpdateApi.CheckUpdateServer.class)
                .checkSrc("http://api.example/api_device_v1/chkupd/", new CheckUpdateApi.CheckUpdateRequest(AccountInfo.getUeid(), AppEnvUtils.getOsName(), "1.0.7.1"))
                .enqueue(new retrofit2.Callback<ResponseBody>() {

                    @Override
                    public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                        if (!response.isSuccessful()) {
                            callback.onFail(null);
                            return;
                        }
                        // A successful HTTP status is enough to call onSucceed even when the body
                        // cannot be parsed, so callers must handle a null result.
                        callback.onSucceed(parseCheckUpdateResponse(response.body()));
                    }

                    @Override
                    public void onFailure(retrofit2.Call<ResponseBody> call, Throwable throwable) {
                        callback.onFail(null);
                    }
                });
    }
}
