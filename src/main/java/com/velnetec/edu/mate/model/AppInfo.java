package com.velnetec.edu.mate.model;

import com.tencent.mmkv.MMKV;
import com.velnetec.edu.mate.storage.MmkvStores;

public class AppInfo {

    public static void clear() {
        MmkvStores.getDaemonProcessStore().clearAll();
    }

    private static boolean putString(String key, String value) {
        MMKV mmkv = MmkvStores.getDaemonProcessStore();
        mmkv.lock();
        mmkv.a(key, value);
        boolean commit = mmkv.commit();
        mmkv.unlock();
        return commit;
    }


    public static boolean setAppMarkTime(long time) {
        MMKV mmkv = MmkvStores.getDaemonProcessStore();
        mmkv.lock();
        mmkv.a("app_mark_last_time", time);
        boolean commit = mmkv.commit();
        mmkv.unlock();
        return commit;
    }

    public static long getAppMarkTime() {
        return MmkvStores.getDaemonProcessStore().c("app_mark_last_time");
    }

    public static boolean setFirstTime(long time) {
        MMKV mmkv = MmkvStores.getDaemonProcessStore();
        mmkv.lock();
        mmkv.a("d_d_first_time", time);
        boolean commit = mmkv.commit();
        mmkv.unlock();
        return commit;
    }

    public static long getFirstTime() {
        return MmkvStores.getDaemonProcessStore().c("d_d_first_time");
    }

    public static boolean setUseTime(long time) {
        MMKV mmkv = MmkvStores.getDaemonProcessStore();
        mmkv.lock();
        mmkv.a("d_d_use_time", time);
        boolean commit = mmkv.commit();
        mmkv.unlock();
        return commit;
    }

    public static long getUseTime() {
        return MmkvStores.getDaemonProcessStore().c("d_d_use_time");
    }

    public static boolean setWsServer(String wsServer) {
        return putString("ws_server", wsServer);
    }

    public static String getWsServer() {
        return MmkvStores.getDaemonProcessStore().d("ws_server");
    }

    public static boolean setInitUpload() {
        MMKV mmkv = MmkvStores.getDaemonProcessStore();
        mmkv.lock();
        mmkv.a("init_upload", true);
        boolean commit = mmkv.commit();
        mmkv.unlock();
        return commit;
    }

    public static boolean isInitUpload() {
        return MmkvStores.getDaemonProcessStore().a("init_upload");
    }

    public static boolean setPreloadedApp(String app) {
        return putString("preloaded_app", app);
    }

    public static String getPreloadedApp() {
        return MmkvStores.getDaemonProcessStore().d("preloaded_app");
    }
}
