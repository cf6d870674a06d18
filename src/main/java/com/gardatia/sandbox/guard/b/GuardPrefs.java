package com.gardatia.sandbox.guard.b;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.gardatia.sandbox.guard.core.DebugLog;
import com.gardatia.sandbox.guard.core.UUEnv;

import java.util.Map;

public final class GuardPrefs {

	private static String namespace = "gardatia";
	private static String dataDir;

	/**
	 * The flag is a single int in the "flag" prefs file. It reads as 0 when unset or on any error.
	 */
	public static int getFlag() {
		try {
			Context ctx = UUEnv.getContext();
			SharedPreferences sp = ctx.getSharedPreferences("flag", Context.MODE_PRIVATE);
			return sp.getInt("flag", 0);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return 0;
	}

	/**
	 * Replaces the whole stored value rather than setting one bit. commit() writes synchronously.
	 */
	public static void setFlag(int which){
		try {
			Context ctx = UUEnv.getContext();
			SharedPreferences sp = ctx.getSharedPreferences("flag", Context.MODE_PRIVATE);
			Editor editor = sp.edit();
			editor.putInt("flag", which);
			editor.commit();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * True if any bit of target is set in the stored flag. With target 1, flags 0x3 gives true and
	 * 0x2 gives false. Errors give false.
	 */
	public static boolean hasFlag(final int target) {
		try {
			int flags = getFlag();
			DebugLog.info("uuguard", "flags " + Integer.toHexString(flags));
			if ((target & flags) != 0) {
				return true;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}

	/**
	 * Keyed by host, so saving the same host again replaces its address.
	 */
	public static void saveServer(String addr,String host) {
		try{
			Context ctx = UUEnv.getContext();
			SharedPreferences sp = ctx.getSharedPreferences("svrlist", Context.MODE_PRIVATE);
			Editor editor = sp.edit();
			editor.putString(host, addr);
			editor.commit();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Returns every "svrlist" entry as host to address, or null on error. The unchecked cast holds
	 * only while saveServer is the sole writer.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String,String> getServers() {
		try {
			Context ctx = UUEnv.getContext();
			SharedPreferences sp = ctx.getSharedPreferences("svrlist", Context.MODE_PRIVATE);
			return (Map<String,String>)sp.getAll();
		}catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}
	
	public static void removeServer(String host) {
		try {
			Context ctx = UUEnv.getContext();
			SharedPreferences sp = ctx.getSharedPreferences("svrlist", Context.MODE_PRIVATE);
			Editor editor = sp.edit();
			editor.remove(host).commit();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	

	/**
	 * Private "uuguarder" directory in app storage; its path is cached after the first call.
	 */
	public static String getDataDir() {
		if (null == dataDir) {
			dataDir = UUEnv.getContext().getDir("uuguarder", Context.MODE_PRIVATE).getAbsolutePath();
		}
		return dataDir;
	}
	
	public static String getDataDirPath() {
		return getDataDir();
	}
}
