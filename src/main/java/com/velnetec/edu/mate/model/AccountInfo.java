package com.velnetec.edu.mate.model;

import android.text.TextUtils;

import com.tencent.mmkv.MMKV;
import com.velnetec.edu.mate.storage.MmkvStores;

import java.util.concurrent.TimeUnit;

public class AccountInfo {

    private static boolean putString(String key, String value) {
        MMKV mmkv = MmkvStores.getMultiProcessStore();
        mmkv.lock();
        mmkv.encode(key, value);
        boolean commit = mmkv.commit();
        mmkv.unlock();
        return commit;
    }

    private static boolean putBoolean(String key, boolean value) {
        MMKV mmkv = MmkvStores.getMultiProcessStore();
        mmkv.lock();
        mmkv.encode(key, value);
        boolean commit = mmkv.commit();
        mmkv.unlock();
        return commit;
    }

    private static boolean putInt(String key, int value) {
        MMKV mmkv = MmkvStores.getMultiProcessStore();
        mmkv.lock();
        mmkv.encode(key, value);
        boolean commit = mmkv.commit();
        mmkv.unlock();
        return commit;
    }

    private static boolean putLong(String key, long value) {
        MMKV mmkv = MmkvStores.getMultiProcessStore();
        mmkv.lock();
        mmkv.encode(key, value);
        boolean commit = mmkv.commit();
        mmkv.unlock();
        return commit;
    }

    public static void clear() {
        MmkvStores.getMultiProcessStore().clearAll();
    }

    public static boolean setUeid(String ueid) {
        return putString("ueid", ueid);
    }

    public static String getUeid() {
        return MmkvStores.getMultiProcessStore().decodeString("ueid");
    }

    public static boolean setServerBind(boolean bind) {
        return putBoolean("serverBind", bind);
    }

    public static boolean isServerBind() {
        return MmkvStores.getMultiProcessStore().decodeBool("serverBind", false);
    }

    public static boolean setServerConfig(String config) {
        return putString("ServerConfig", config);
    }

    public static String getServerConfig() {
        return MmkvStores.getMultiProcessStore().decodeString("ServerConfig");
    }

    public static boolean setServerUpgrade(boolean upgrade) {
        return putBoolean("serverUpgrade", upgrade);
    }

    public static boolean isServerUpgrade() {
        return MmkvStores.getMultiProcessStore().decodeBool("serverUpgrade");
    }

    public static boolean setUnlockPwd(int pwd) {
        return putInt("unlockPwd", pwd);
    }

    public static boolean resetUnlockPwd() {
        return setUnlockPwd(0);
    }

    public static int getUnlockPwd() {
        return MmkvStores.getMultiProcessStore().decodeInt("unlockPwd");
    }

    public static boolean setKidName(String kidName) {
        return putString("kidName", kidName);
    }

    public static String getKidName() {
        return MmkvStores.getMultiProcessStore().decodeString("kidName");
    }

    public static boolean setParentTel(String parentTel) {
        return putString("parentTel", parentTel);
    }

    public static String getParentTel() {
        return MmkvStores.getMultiProcessStore().decodeString("parentTel");
    }

    public static boolean setValue(String key, long value) {
        return putLong(key, value);
    }

    public static long getValue(String key) {
        return MmkvStores.getMultiProcessStore().decodeLong(key);
    }

    public static boolean setUnlockDuration(String key, long minutes) {
        long milliSeconds = TimeUnit.MINUTES.toMillis(minutes);
        return putLong(key + "_unlockDuration", milliSeconds);
    }

    public static long getUnlockDuration(String key) {
        return MmkvStores.getMultiProcessStore().decodeLong(key + "_unlockDuration");
    }

    public static boolean setServerTel(String serverTel) {
        if (TextUtils.isEmpty(serverTel)) {
            return false;
        }
        return putString("serverTel", serverTel);
    }

    public static String getServerTel() {
        return MmkvStores.getMultiProcessStore().decodeString("serverTel");
    }

    public static boolean setLastUpload(long time) {
        return putLong("lastUpload", TimeUnit.SECONDS.toMillis(time));
    }

    public static long getLastUpload() {
        return MmkvStores.getMultiProcessStore().decodeLong("lastUpload");
    }

    public static boolean setPwdHint(boolean show) {
        return putBoolean("PwdHint", show);
    }

    public static boolean isPwdHint() {
        return MmkvStores.getMultiProcessStore().decodeBool("PwdHint");
    }


    public static boolean setWifi(String wifi) {
        return putString("wifi", wifi);
    }

    public static String getWifi() {
        return MmkvStores.getMultiProcessStore().decodeString("wifi");
    }

    public static boolean setSerialNumber(String number) {
        return putString("serialNumber", number);
    }

    public static String getSerialNumber() {
        return MmkvStores.getMultiProcessStore().decodeString("serialNumber");
    }

}
