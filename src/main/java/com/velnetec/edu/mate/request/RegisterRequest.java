package com.velnetec.edu.mate.request;

import android.text.TextUtils;

import com.gardatia.emm.framework.flux.Flux;
import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.network.RetrofitHolder;
import com.velnetec.edu.mate.store.PushStore;
import com.velnetec.edu.mate.util.Callback;
import com.velnetec.platform.log.ZLog;

import retrofit.RegisterApi;

/**
 * 注册设备信息
 */
public class RegisterRequest {

	private final Callback<Boolean, String> callback;

	public RegisterRequest(Callback<Boolean, String> callback) {
		this.callback = callback;
	}

	public void register() {
		RegisterApi.RegisterServer mServer = RetrofitHolder.getRetrofit().a(RegisterApi.RegisterServer.class);
		String mac = AppEnvUtils.getMacAddress();
		String serial = AppEnvUtils.getSerial();
		AccountInfo.setMac(mac);
		AccountInfo.setSerial(serial);

		if (TextUtils.isEmpty(mac) && TextUtils.isEmpty(serial)) {
			ZLog.d("Request_RegRequest", "wifi add devices is null");
			callback.onFail(null);
			return;
		}

		mServer.register("http://api.example/api_device_v1/reg/",
				new RegisterApi.RegisterRequest(mac, serial, AppEnvUtils.getDeviceName()))
				.a(new b.d<RegisterApi.RegisterResult>() {
					@Override
					public void a(b.b_2<RegisterApi.RegisterResult> call, b.l<RegisterApi.RegisterResult> response) {
						if (response.a()) {

							RegisterApi.RegisterResult result = response.b();
							if (result != null && result.errno == 1
									&& !TextUtils.isEmpty(result.data.ueid)) {
								callback.onSucceed(result.data.status == 1);
								AccountInfo.setUeid(result.data.ueid);
								if (result.data.status == 1) {
									Flux.post(PushStore.class, Integer.valueOf(1));
								}
								return;
							}
						}
						ZLog.d("Request_RegRequest", response.toString());

						callback.onFail("注册失败");
					}

					@Override
					public void a(b.b_2<RegisterApi.RegisterResult> call, Throwable throwable) {
						ZLog.d("Request_RegRequest", throwable.toString());

						callback.onFail(null);
					}
				});
	}
}
