/*
 * Keeps UI-process flags and an adapt string in the MMKV store from MmkvStores.getUiProcessStore.
 * init clears that store. Each setter writes one key while holding the store's lock and returns
 * commit's result, and each getter decodes the same key.
 */
package com.velnetec.edu.mate.model;

import com.tencent.mmkv.MMKV;
import com.velnetec.edu.mate.storage.MmkvStores;

public class AppInitializer {
    public static void init() {
        // Removes every key, including guide, adapt and firstGP, so the getters fall back to their
        // defaults.
        MmkvStores.getUiProcessStore().clearAll();
    }

    private static boolean putBoolean(String key, boolean value) {
        MMKV mmkv = MmkvStores.getUiProcessStore();
        // The lock is held across encode and commit, so the write and its commit happen together.
        mmkv.lock();
        mmkv.encode(key, value);
        boolean commit = mmkv.commit();
        mmkv.unlock();
        return commit;
    }

    public static boolean setPermissionGranted(boolean guide) {
        MMKV mmkv = MmkvStores.getUiProcessStore();
        mmkv.lock();
        mmkv.encode("guide", guide);
        boolean commit = mmkv.commit();
        mmkv.unlock();
        return commit;
    }

    public static boolean isPermissionGranted() {
        // With no stored value, decodeBool gives false, so permission counts as not granted until
        // set.
        return MmkvStores.getUiProcessStore().decodeBool("guide");
    }

    public static boolean saveAdaptConfig(String adapt) {
        MMKV mmkv = MmkvStores.getUiProcessStore();
        mmkv.lock();
        mmkv.encode("adapt", adapt);
        boolean commit = mmkv.commit();
        mmkv.unlock();
        return commit;
    }

    public static String getAdaptConfig() {
        return MmkvStores.getUiProcessStore().decodeString("adapt");
    }


    public static boolean setGeneralPermissionPending(boolean bool) {
        return putBoolean("firstGP", bool);
    }

    public static boolean isGeneralPermissionPending() {
        // Defaults to true, so general permission counts as pending until a value is written.
        return MmkvStores.getUiProcessStore().decodeBool("firstGP", true);
    }
}
