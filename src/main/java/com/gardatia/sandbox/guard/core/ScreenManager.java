/*
 * Opens and closes LiveActivity while GuardPrefs flag 4 is set, notifying the exported
 * IGuardCallback before each. setActivity keeps the activity only through a weak reference, so
 * finishActivity does nothing once it has been collected.
 */
package com.gardatia.sandbox.guard.core;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;

import com.gardatia.sandbox.guard.GuarderController;
import com.gardatia.sandbox.guard.IGuardCallback;
import com.gardatia.sandbox.guard.activity.LiveActivity;
import com.gardatia.sandbox.guard.b.GuardPrefs;

import java.lang.ref.WeakReference;

@Keep
public class ScreenManager {
	private static final String TAG = "ScreenManager";

	private static WeakReference<Activity> mActivityWref;

	private static ScreenManager gDefualt;
	
	/**
	 * Lazy singleton created without locking.
	 */
	public static ScreenManager getInstance() {
		if (null == gDefualt) {
			gDefualt = new ScreenManager();
		}
		
		return gDefualt;
	}
	
	public void startActivity() {
		if (!GuardPrefs.hasFlag(4)) {
			return;
		}
		try {
			Context context = UUEnv.getContext();
			// The callback's onPreStart runs after the launch request has been sent, not before
			// it.
			LiveActivity.actionToLiveActivity(context);

			IGuardCallback callback = GuarderController.getExportCallback();
			if (null != callback) {
				callback.onPreStart();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void finishActivity() {
		if (!GuardPrefs.hasFlag(4)) {
			return;
		}
		try {
			// mActivityWref is null until setActivity has been called; the exception that raises
			// is caught below.
			Activity activity = mActivityWref.get();
			if (activity != null) {
				DebugLog.info(TAG, "finishActivity");
				IGuardCallback callback = GuarderController.getExportCallback();
				if (callback != null) {
					callback.onPreDestroy(activity);
				}

				activity.finish();
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public void setActivity(Activity activity) {
		mActivityWref = new WeakReference<>(activity);
	}

}
