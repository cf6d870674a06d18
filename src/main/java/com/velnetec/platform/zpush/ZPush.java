/*
 * Static entry point that passes the context and the debug flag to AppContext. TransportType
 * offers two choices: the socket.io suite or WebSocket only.
 */
package com.velnetec.platform.zpush;

import android.content.Context;

import com.velnetec.platform.zpush.internal.util.AppContext;

/**
 * 推送
 */

public class ZPush {

    /**
     * 初始化zpush客户端
     */
    public static void init(Context context) {

        AppContext.init(context);
    }

    /***
     * 是否开启debug 模式
     */
    public static void setDebugMode(boolean isDebug) {

        AppContext.setDebugMode(isDebug);
    }

    public enum TransportType {
        SocketIO_Suite, WebSocket_Only
    }
}
