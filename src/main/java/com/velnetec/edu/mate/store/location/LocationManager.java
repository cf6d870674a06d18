/*
 * A single shared instance, obtained through getInstance, that requests one update from each
 * provider enabled at the time start is called. The fix is only logged, and the provider-status
 * callbacks do nothing.
 */
package com.velnetec.edu.mate.store.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;

import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.util.Lazy;
import com.velnetec.platform.log.ZLog;

/**
 * Asks the system for one location fix from each enabled provider. Asking is what makes vendor
 * ROMs record or prompt the location permission.
 */
public class LocationManager implements LocationListener {

    private static final Lazy<LocationManager> holder = new Lazy<LocationManager>() {
        @Override
        protected LocationManager create() {
            return new LocationManager();
        }
    };

    public static LocationManager getInstance() {
        return holder.get();
    }

    public void start() {
        android.location.LocationManager manager = (android.location.LocationManager)
                AppEnvUtils.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            // getProviders(true) lists only enabled providers, so with none enabled nothing is
            // requested; each request is one-shot, so the listener needs no removal afterwards.
            for (String provider : manager.getProviders(true)) {
                // Updates arrive on the main thread, whatever thread called start.
                manager.requestSingleUpdate(provider, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            ZLog.d("LocationManager", e.toString());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        ZLog.d("LocationManager", "fix from " + location.getProvider());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
