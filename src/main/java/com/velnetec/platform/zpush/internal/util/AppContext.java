package com.velnetec.platform.zpush.internal.util;

import android.content.Context;

import okhttp3.OkHttpClient;

/**
 * The push library's context, debug flag and default http client. ZPush.init fills it at boot.
 */
public class AppContext {

    private static Context context;
    private static boolean debugMode;
    private static OkHttpClient client;

    public static void init(Context context) {
        AppContext.context = context.getApplicationContext();
    }

    public static void setDebugMode(boolean isDebug) {
        debugMode = isDebug;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * One shared client; it is both the Call.Factory of the short link and the WebSocket.Factory of
     * the long link.
     */
    public static synchronized OkHttpClient defaultClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }
}
