/*
 * Opens the app's named MMKV key-value stores, two shared across processes and three limited to
 * one process.
 */
package com.velnetec.edu.mate.storage;

import com.tencent.mmkv.MMKV;

/**
 * MMKV instances scoped by process.
 */
public class MmkvStores {

    public static MMKV getMultiProcessStore() {
        // MULTI_PROCESS_MODE is needed for any store read or written from more than one process.
        return MMKV.mmkvWithID("multiProcess", MMKV.MULTI_PROCESS_MODE);
    }

    public static MMKV getDaemonProcessStore() {
        return MMKV.mmkvWithID("daemonProcess", MMKV.SINGLE_PROCESS_MODE);
    }

    public static MMKV getUiProcessStore() {
        return MMKV.mmkvWithID("uiProcess", MMKV.SINGLE_PROCESS_MODE);
    }

    public static MMKV getAppControlStore() {
        return MMKV.mmkvWithID("appControl", MMKV.MULTI_PROCESS_MODE);
    }

    public static MMKV getCallsStore() {
        return MMKV.mmkvWithID("calls", MMKV.SINGLE_PROCESS_MODE);
    }
}
