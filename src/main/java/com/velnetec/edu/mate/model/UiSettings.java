package com.velnetec.edu.mate.model;

import com.tencent.mmkv.MMKV;
import com.velnetec.edu.mate.storage.MmkvStores;

public class UiSettings {
    public static void clear() {
        MmkvStores.getUiProcessStore().clearAll();
    }

    private static boolean putBoolean(String key, boolean value) {
        MMKV mmkv = MmkvStores.getUiProcessStore();
        mmkv.lock();
        mmkv.a(key, value);
        boolean commit = mmkv.commit();
        mmkv.unlock();
        return commit;
    }

    public static boolean setGuide(boolean guide) {
        MMKV mmkv = MmkvStores.getUiProcessStore();
        mmkv.lock();
        mmkv.a("guide", guide);
        boolean commit = mmkv.commit();
        mmkv.unlock();
        return commit;
    }

    public static boolean isGuide() {
        return MmkvStores.getUiProcessStore().a("guide");
    }

    public static boolean setAdapt(String adapt) {
        MMKV mmkv = MmkvStores.getUiProcessStore();
        mmkv.lock();
        mmkv.a("adapt", adapt);
        boolean commit = mmkv.commit();
        mmkv.unlock();
        return commit;
    }

    public static String getAdapt() {
        return MmkvStores.getUiProcessStore().d("adapt");
    }


    public static boolean setFirstGp(boolean bool) {
        return putBoolean("firstGP", bool);
    }

    public static boolean isFirstGp() {
        return MmkvStores.getUiProcessStore().b("firstGP", true);
    }
}
