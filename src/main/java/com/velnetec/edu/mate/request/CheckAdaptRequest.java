/*
 * Posts the device ueid and OS name to the adaptation endpoint through the sync Retrofit instance
 * and hands the raw response text to the callback without parsing it.
 * AdaptIntentManager.fetchAdaptConfig parses and caches that text.
 */
package com.velnetec.edu.mate.request;

import android.text.TextUtils;

import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.network.RetrofitHolder;
import com.velnetec.edu.mate.util.Callback;
import com.velnetec.platform.log.ZLog;

import okhttp3.ResponseBody;

import retrofit.CheckAdaptApi;

public class CheckAdaptRequest {

	private final Callback<String, String> callback;

	public CheckAdaptRequest(Callback<String, String> callback) {
		this.callback = callback;
	}

	public void checkAdapt() {
		RetrofitHolder.getSyncRetrofit()
				.create(CheckAdaptApi.CheckAdaptServer.class)
				.CheckAdapt("http://api.example/api_device_v1/chksync/",
						new CheckAdaptApi.CheckAdaptApiRequest(AccountInfo.getUeid(), AppEnvUtils.getOsName()))
				.enqueue(new retrofit2.Callback<ResponseBody>() {
					@Override
					public void onResponse(retrofit2.Call<ResponseBody> call,
								  retrofit2.Response<ResponseBody> response) {
						// onSucceed gets the body only when the HTTP status is successful and the
						// text is nonempty. A read error leaves res null, so it ends in
						// onFail(null) just like an empty body does.
						if (response.isSuccessful()) {
							String res = null;
							ResponseBody body = response.body();
							try {
								assert body != null;
								// new String(byte[]) decodes the bytes with the platform default
								// charset.
								res = new String(body.bytes());
							} catch (Throwable e) {
								ZLog.d("Request_CheckAdaptRequest", e.toString());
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
						ZLog.d("Request_CheckAdaptRequest", throwable.toString());
						callback.onFail(null);
					}
				});
	}
}
