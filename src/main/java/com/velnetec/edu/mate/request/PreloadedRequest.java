/*
 * Fetches the server's list of preloaded apps for this device and stores the raw response through
 * AppInfo.setPreloadedApp. preloadApps posts the ueid through the sync Retrofit instance and hands
 * nonempty body text to the callback. preloadIfNeeded wraps it with a static canFetch flag, so a
 * call made while a fetch is pending returns at once.
 */
package com.velnetec.edu.mate.request;

import android.text.TextUtils;

import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.model.AppInfo;
import com.velnetec.edu.mate.network.RetrofitHolder;
import com.velnetec.edu.mate.util.Callback;
import com.velnetec.platform.log.ZLog;

import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.ResponseBody;

import retrofit.PreloadedApi;

public class PreloadedRequest {

    /**
     * Static, so every preloadIfNeeded call shares this guard. It is set back to true in both
     * callbacks, so a failure does not block later fetches.
     */
    private static final AtomicBoolean canFetch = new AtomicBoolean(true);

    private final Callback<String, String> callback;

    public PreloadedRequest(Callback<String, String> callback) {
        this.callback = callback;
    }

    /**
     * Calling this directly bypasses the canFetch guard that preloadIfNeeded applies.
     */
    public void preloadApps() {
        RetrofitHolder.getSyncRetrofit().create(PreloadedApi.PreloadedServer.class)
                .preloadedApp("http://api.example/api_device_v1/romapp/",
                        new PreloadedApi.PreloadedApiRequest(AccountInfo.getUeid()))
                .enqueue(new retrofit2.Callback<ResponseBody>() {
                    @Override
                    public void onResponse(retrofit2.Call<ResponseBody> call,
                                  retrofit2.Response<ResponseBody> response) {
                        // The body is read as text in the default charset. A read error or empty
                        // text ends in onFail(null).
                        if (response.isSuccessful()) {
                            String res = null;
                            ResponseBody body = response.body();
                            try {
                                assert body != null;
                                res = new String(body.bytes());
                            } catch (Throwable e) {
                                ZLog.d("Request_PreloadedRequest", e.toString());
                            }

                            if (!TextUtils.isEmpty(res)) {
                                callback.onSucceed(res);
                                return;
                            }
                        }
                        callback.onFail(null);
                    }

                    @Override
                    public void onFailure(retrofit2.Call<ResponseBody> call, Throwable throwable) {
                        ZLog.d("Request_PreloadedRequest", throwable.toString());

                        callback.onFail(null);
                    }
                });
    }

    public static void preloadIfNeeded() {
        if (!canFetch.get()) {
            return;
        }

        canFetch.set(false);
        new PreloadedRequest(new Callback<String, String>() {
            @Override
            public void onSucceed(String res) {
                // Only a nonempty response reaches this point, so a failed fetch never overwrites
                // the stored list.
                AppInfo.setPreloadedApp(res);
                canFetch.set(true);
            }

            @Override
            public void onFail(String res) {
                canFetch.set(true);
            }
        }).preloadApps();
    }
}
