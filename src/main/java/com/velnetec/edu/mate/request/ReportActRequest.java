/*
 * Reports an activity event of a given type for a package name, tagged with the ueid, through the
 * sync Retrofit instance. report is the entry point: it drops calls with an empty package name and
 * otherwise builds a request and sends it. The optional callback learns whether the server
 * answered errno 1.
 */
package com.velnetec.edu.mate.request;

import android.text.TextUtils;

import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.network.RetrofitHolder;
import com.velnetec.edu.mate.util.Callback;
import com.velnetec.platform.log.ZLog;

import retrofit.ReportActApi;

public class ReportActRequest {

	/**
	 * May be null. Every use is guarded, so callers that do not need a result can pass null.
	 */
	private final Callback<Void, Void> callback;

	/**
	 * Private, so instances come only from report, which checks the package name first.
	 */
	private ReportActRequest(Callback<Void, Void> callback) {
		this.callback = callback;
	}

	public void sendReport(final String type, String packageName) {
		RetrofitHolder.getSyncRetrofit()
				.create(ReportActApi.ReportActServer.class)
				.reportAct("http://api.example/api_device_v1/upact/",
						new ReportActApi.ReportActRequest(AccountInfo.getUeid(), type, packageName))
				.enqueue(new retrofit2.Callback<ReportActApi.ReportActResult>() {
					@Override
					public void onResponse(retrofit2.Call<ReportActApi.ReportActResult> call,
								  retrofit2.Response<ReportActApi.ReportActResult> response) {
						if (response.isSuccessful()) {
							ReportActApi.ReportActResult res = response.body();
							// Success requires errno 1. Any other code, a missing body or an HTTP
							// error calls onFail(null).
							if (res != null && 1 == res.errno) {
								if (callback != null) {
									callback.onSucceed(null);
								}
								return;
							}
						}

						if (callback != null) {
							callback.onFail(null);
						}
					}

					@Override
					public void onFailure(retrofit2.Call<ReportActApi.ReportActResult> call, Throwable throwable) {
						if (callback != null) {
							callback.onFail(null);
						}
					}
				});
	}

	/**
	 * An empty package name is logged and dropped, and the callback is not called at all.
	 */
	public static void report(final String type, String packageName, Callback<Void, Void> callback) {
		if (TextUtils.isEmpty(packageName)) {
			ZLog.d("ReportActRequest",
					"type: " + type + " is null");
			return;
		}

		new ReportActRequest(callback).sendReport(type, packageName);
	}
}
