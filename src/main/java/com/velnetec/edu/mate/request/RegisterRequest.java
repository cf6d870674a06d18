/*
 * Registers the device by its Wi-Fi MAC address, serial number and device name, and stores the
 * server-assigned ueid that the other request classes read from AccountInfo. A reply with errno 1
 * and a nonempty ueid succeeds. If its status is also 1, the device is marked bound and
 * ActivationStore and PushStore are notified, as in BindCheckRequest. The callback gets onSucceed
 * with the bound state, or onFail.
 */
package com.velnetec.edu.mate.request;

import android.text.TextUtils;

import com.gardatia.emm.framework.flux.Flux;
import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.network.RetrofitHolder;
import com.velnetec.edu.mate.store.PushStore;
import com.velnetec.edu.mate.store.action.ActivationStore;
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
		RegisterApi.RegisterServer mServer = RetrofitHolder.getRetrofit().create(RegisterApi.RegisterServer.class);
		String mac = AppEnvUtils.getMacAddress();
		String serial = AppEnvUtils.getSerial();
		// Both identifiers are stored before the emptiness check, so even an aborted registration
		// overwrites the saved values.
		AccountInfo.setWifi(mac);
		AccountInfo.setSerialNumber(serial);

		// At least one identifier is required. With both empty, the method fails at once without a
		// network call.
		if (TextUtils.isEmpty(mac) && TextUtils.isEmpty(serial)) {
			ZLog.d("Request_RegRequest", "wifi add devices is null");
			callback.onFail(null);
			return;
		}

		mServer.register("http://api.example/api_device_v1/reg/",
				new RegisterApi.RegisterRequest(mac, serial, AppEnvUtils.getDeviceName()))
				.enqueue(new retrofit2.Callback<RegisterApi.RegisterResult>() {
					@Override
					public void onResponse(retrofit2.Call<RegisterApi.RegisterResult> call, retrofit2.Response<RegisterApi.RegisterResult> response) {
						if (response.isSuccessful()) {

							RegisterApi.RegisterResult result = response.body();
							if (result != null && result.errno == 1
									&& !TextUtils.isEmpty(result.data.ueid)) {
								AccountInfo.setUeid(result.data.ueid);
								if (result.data.status == 1) {
									AccountInfo.setServerBind(true);
									Flux.actions().dispatch(ActivationStore.class, null);
									Flux.post(PushStore.class, 1);
								}
								// onSucceed(false) means the ueid was stored but the device is not
								// bound yet.
								callback.onSucceed(result.data.status == 1);
								return;
							}
						}
						ZLog.d("Request_RegRequest", response.toString());

						// A rejected HTTP status or server reply passes a fixed message string,
						// while transport failures pass null, so callers can tell the two apart.
						callback.onFail("注册失败");
					}

					@Override
					public void onFailure(retrofit2.Call<RegisterApi.RegisterResult> call, Throwable throwable) {
						ZLog.d("Request_RegRequest", throwable.toString());

						callback.onFail(null);
					}
				});
	}
}
