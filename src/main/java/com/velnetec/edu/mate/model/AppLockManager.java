package com.velnetec.edu.mate.model;

import com.tencent.mmkv.MMKV;
import com.velnetec.edu.mate.storage.MmkvStores;

import java.util.concurrent.TimeUnit;

public class AppLockManager {
    private static final long DAY_MILLIS = TimeUnit.DAYS.toMillis(1);

    public static boolean setLockTime(String app, long time) {
        MMKV mmkv = MmkvStores.getAppControlStore();
        mmkv.lock();
        mmkv.encode(app, time);
        boolean commit = mmkv.commit();
        mmkv.unlock();
        return commit;
    }

    public static long getLockTime(String key) {
        return MmkvStores.getAppControlStore().decodeLong(key);
    }

    public static long getDevicesTime() {
        return MmkvStores.getAppControlStore().decodeLong("devices");
    }

    public static void clear() {
        MmkvStores.getAppControlStore().clearAll();
    }
}
