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
        mmkv.encode(key, value);
        boolean commit = mmkv.commit();
        mmkv.unlock();
        return commit;
    }


    public static boolean setAppMarkTime(long time) {
        MMKV mmkv = MmkvStores.getDaemonProcessStore();
        mmkv.lock();
        mmkv.encode("app_mark_last_time", time);
        boolean commit = mmkv.commit();
        mmkv.unlock();
        return commit;
    }

    public static long getAppMarkTime() {
        return MmkvStores.getDaemonProcessStore().decodeLong("app_mark_last_time");
    }

    public static boolean setFirstTime(long time) {
        MMKV mmkv = MmkvStores.getDaemonProcessStore();
        mmkv.lock();
        mmkv.encode("d_d_first_time", time);
        boolean commit = mmkv.commit();
        mmkv.unlock();
        return commit;
    }

    public static long getFirstTime() {
        return MmkvStores.getDaemonProcessStore().decodeLong("d_d_first_time");
    }

    public static boolean setUseTime(long time) {
        MMKV mmkv = MmkvStores.getDaemonProcessStore();
        mmkv.lock();
        mmkv.encode("d_d_use_time", time);
        boolean commit = mmkv.commit();
        mmkv.unlock();
        return commit;
    }

    public static long getUseTime() {
        return MmkvStores.getDaemonProcessStore().decodeLong("d_d_use_time");
    }

    public static boolean setWsServer(String wsServer) {
        return putString("ws_server", wsServer);
    }

    public static String getWsServer() {
        return MmkvStores.getDaemonProcessStore().decodeString("ws_server");
    }

    public static boolean setInitUpload() {
        MMKV mmkv = MmkvStores.getDaemonProcessStore();
        mmkv.lock();
        mmkv.encode("init_upload", true);
        boolean commit = mmkv.commit();
        mmkv.unlock();
        return commit;
    }

    public static boolean isInitUpload() {
        return MmkvStores.getDaemonProcessStore().decodeBool("init_upload");
    }

    public static boolean setPreloadedApp(String app) {
        return putString("preloaded_app", app);
    }

    public static String getPreloadedApp() {
        return MmkvStores.getDaemonProcessStore().decodeString("preloaded_app");
    }
}
