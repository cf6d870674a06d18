/*
 * Loads a server-provided table of per-ROM adaptation entries and turns it into Intents for system
 * settings screens. fetchAdaptConfig sends a CheckAdaptRequest, saves the raw JSON through
 * AppInitializer and keeps the parsed data in adaptData. canFetch stops a second request from
 * starting while one is pending. getCachedConfigs serves adaptData when it is set; otherwise it
 * starts a fetch and falls back to the saved JSON. resolveIntent and getActions filter that list
 * by category level and ROM name, and resolveIntent also by model, installed component and SDK
 * range.
 */
package com.velnetec.edu.mate.permission;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.model.AppInitializer;
import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.request.CheckAdaptRequest;
import com.velnetec.edu.mate.util.Callback;
import com.velnetec.edu.mate.util.JsonUtils;
import com.velnetec.edu.mate.util.Lazy;
import com.velnetec.edu.mate.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.CheckAdaptApi;

/**
 * 系统适配定制信息加载
 */
public class AdaptIntentManager {

	/**
	 * Null until a fetch succeeds with a data section, and reset to null at the start of each
	 * fetch. It is volatile so a value written in the request callback is seen by callers on other
	 * threads.
	 */
	private volatile CheckAdaptApi.CheckAdaptData adaptData;
	/**
	 * True while no request is pending. It is cleared before the request is sent and set again in
	 * both callbacks, so a failed request does not block later fetches.
	 */
	private final AtomicBoolean canFetch = new AtomicBoolean(true);
	/**
	 * Compared against each action's nonzero mixVersion and maxVersion bounds in resolveIntent.
	 */
	private int sdkVersion = Build.VERSION.SDK_INT;

	/**
	 * Builds the single instance through Lazy.create the first time getInstance is called.
	 */
	private static Lazy<AdaptIntentManager> holder = new Lazy<AdaptIntentManager>() {
		private AdaptIntentManager newInstance() {
			return new AdaptIntentManager();
		}

		@Override
		protected AdaptIntentManager create() {
			return newInstance();
		}
	};

	private AdaptIntentManager() {
	}

	public static AdaptIntentManager getInstance() {
		return holder.get();
	}

	/**
	 * 请求定制信息
	 */
	public void fetchAdaptConfig() {
		if (!canFetch.get()) {
			return;
		}

		// Clearing first means lookups made during the request parse the saved JSON rather than
		// using the previous in-memory data.
		adaptData = null;
		canFetch.set(false);
		new CheckAdaptRequest(new Callback<String, String>() {
			@Override
			public void onSucceed(String response) {
				if (!TextUtils.isEmpty(response)) {
					// The raw text is saved before it is parsed, so getCachedConfigs can reparse
					// it later even if adaptData stays null.
					AppInitializer.saveAdaptConfig(response);
					CheckAdaptApi.CheckAdaptApiResult result = JsonUtils.fromJson(response,
							CheckAdaptApi.CheckAdaptApiResult.class);
					if (result != null && result.data != null) {
						adaptData = result.data;
						AccountInfo.setServerTel(adaptData.serviceCall);
						AccountInfo.setLastUpload(adaptData.uploadTs);
					}
				}
				canFetch.set(true);
			}

			@Override
			public void onFail(String error) {
				// A failure shows the network error toast and allows fetching again. adaptData
				// stays null, so lookups keep using the saved JSON.
				ToastUtils.showToastRes(AppEnvUtils.getAppContext(), R.string.net_error_toast);
				canFetch.set(true);
			}
		}).checkAdapt();
	}

	/**
	 * Returns the live list when present. Otherwise it starts a background fetch without waiting
	 * for it and parses the saved JSON on every call. It returns null when nothing is saved or the
	 * saved reply has no data section.
	 */
	private List<CheckAdaptApi.ClientConfig> getCachedConfigs() {
		if (adaptData != null) {
			return adaptData.cfg;
		}

		if (canFetch.get()) {
			fetchAdaptConfig();
		}

		String cache = AppInitializer.getAdaptConfig();
		if (!TextUtils.isEmpty(cache)) {
			CheckAdaptApi.CheckAdaptApiResult result = JsonUtils.fromJson(cache,
					CheckAdaptApi.CheckAdaptApiResult.class);
			if (result != null && result.data != null) {
				return result.data.cfg;
			}
		}
		return null;
	}

	public Intent getSuspensionIntent() {
		return resolveIntent(AdaptCategory.Suspension, true);
	}

	public Intent getUsageIntent() {
		return resolveIntent(AdaptCategory.Usage, false);
	}

	public Intent getFromBootIntent() {
		return resolveIntent(AdaptCategory.FromBoot, false);
	}

	public Intent getGeneralIntent() {
		return resolveIntent(AdaptCategory.General, false);
	}

	/**
	 * Walks configs in order and returns the first usable action of the first config that yields
	 * one. A config matches when its type equals the category level, its manufacturer matches the
	 * ROM name ignoring case and, with checkModel, one of its models matches the device name. An
	 * action is skipped when its query component cannot be resolved or the SDK is outside its
	 * bounds. For example, with sdkVersion 28, mixVersion 23 and maxVersion 27 the action is
	 * skipped. A config whose actions all fail passes on to the next config.
	 */
	private Intent resolveIntent(AdaptCategory adaptCategory, boolean checkModel) {
		List<CheckAdaptApi.ClientConfig> configs = getCachedConfigs();
		if (configs == null) {
			return null;
		}

		if (configs.isEmpty()) {
			return null;
		}

		for (CheckAdaptApi.ClientConfig config : configs) {
			if (config.type != adaptCategory.getLevel()) {
				continue;
			}

			if (!AppEnvUtils.getRomName().equalsIgnoreCase(config.manufacturer)) {
				continue;
			}

			if (checkModel) {
				String device = AppEnvUtils.getDeviceName();
				if (TextUtils.isEmpty(device)) {
					// An unknown device name ends the whole search with null instead of trying the
					// remaining configs.
					return null;
				}

				boolean equals = false;
				for (String s : config.models) {
					equals = device.equalsIgnoreCase(s);
					if (equals) {
						break;
					}
				}
				if (!equals) {
					continue;
				}
			}

			for (CheckAdaptApi.AdaptAction action : config.actions) {
				Intent check = PermissionHelper.buildComponentIntent(action.qPkgName, action.qClassName);
				if (!PermissionHelper.canResolveIntent(check)) {
					continue;
				}

				// A bound of 0 means no limit on that side.
				if (action.mixVersion != 0 && sdkVersion < action.mixVersion) {
					continue;
				}

				if (action.maxVersion != 0 && sdkVersion > action.maxVersion) {
					continue;
				}

				// The query component only has to resolve. The returned Intent targets pkgName and
				// className, unless a nonempty intentAction is given, which is then used instead.
				if (TextUtils.isEmpty(action.intentAction)) {
					return PermissionHelper.buildComponentIntent(action.pkgName, action.className);
				}
				return new Intent(action.intentAction);
			}
		}
		return null;
	}

	/**
	 * Returns the actions of the first config matching the ROM name and category, ignoring models,
	 * SDK bounds and whether the actions resolve. It returns a new empty list when no configs are
	 * known or none match.
	 */
	public List<CheckAdaptApi.AdaptAction> getActions(AdaptCategory adaptCategory) {
		List<CheckAdaptApi.AdaptAction> list = new ArrayList<>();
		List<CheckAdaptApi.ClientConfig> configs = getCachedConfigs();
		if (configs == null) {
			return list;
		}

		if (configs.isEmpty()) {
			return list;
		}

		for (CheckAdaptApi.ClientConfig config : configs) {
			if (!AppEnvUtils.getRomName().equalsIgnoreCase(config.manufacturer)) {
				continue;
			}

			if (config.type != adaptCategory.getLevel()) {
				continue;
			}

			list = config.actions;
			return list;
		}
		return list;
	}
}
