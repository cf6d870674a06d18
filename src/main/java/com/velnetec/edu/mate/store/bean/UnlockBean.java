package com.velnetec.edu.mate.store.bean;

import java.io.Serializable;

/**
 * An unlock pushed by the parent: the code of the scanned QR and the minutes the unlock lasts.
 * Serializable, so BundleUtils carries it to callbacks in other processes.
 */
public class UnlockBean implements Serializable {

    public int code;
    public int time;

    public UnlockBean(int code, int time) {
        this.code = code;
        this.time = time;
    }
}
