package com.velnetec.platform.zpush.internal.util;

/**
 * 长连接状态, in the order a link goes through them.
 */
public enum ConnectState {
    DISCONNECT,
    CONNECTING,
    CONNECTED,
    REGISTERED;

    public boolean isAtLeast(ConnectState state) {
        return compareTo(state) >= 0;
    }
}
