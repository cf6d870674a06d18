/*
 * Base receiver that, on each broadcast, checks the active network and calls one of two abstract
 * hooks. unregister must pair with an earlier registerReceiver of this receiver on the same
 * context, since Android throws IllegalArgumentException for a receiver that is not registered.
 */
package com.velnetec.platform.zpush.internal.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receiver of connectivity changes (and screen-on): tells whether the network is there now.
 */
public abstract class NetworkUtils extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's contents are ignored, and the current state is read fresh, so any broadcast
        // re-checks the network.
        if (isConnected(context)) {
            onNetworkConnected();
        } else {
            onNetworkDisconnected();
        }
    }

    public abstract void onNetworkConnected();

    public abstract void onNetworkDisconnected();

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No ConnectivityManager, or no active network, counts as disconnected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
