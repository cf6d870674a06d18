package com.velnetec.edu.mate.permission;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.velnetec.edu.mate.store.location.LocationManager;

/**
 * Runs permission probes on a background thread and reports the results on the main thread.
 */
public class PermissionProbe {

    public interface ProbeCallback {
        void requestResult(PermissionState state);
    }

    public interface BooleanCallback {
        void requestResult(boolean success);
    }

    /**
     * Starts the location manager, waits 500 ms, queries the call log and checks file
     * write/read, then reports storage, location and call-log state.
     *
     * @param callback Observer notified after the async probe completes.
     */
    @SuppressLint("StaticFieldLeak")
    public static void runAccessProbe(final ProbeCallback callback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... nothing) {
                LocationManager.getInstance().start();
                try { Thread.sleep(500); } catch (InterruptedException ignore) { ignore.printStackTrace(); }
                CallLogOperations.triggerCallLogQuery();
                return CallLogOperations.verifyFileWriteRead();
            }

            @Override
            protected void onPostExecute(Boolean fileStorage) {
                PermissionState state = new PermissionState(fileStorage,
                        PermissionHelper.hasLocationPermission(),
                        PermissionHelper.hasCallLogPermission());
                callback.requestResult(state);
            }
        }.execute();
    }

    /**
     * Starts the location manager and reports the location permission.
     *
     * @param callback Observer notified with the location access result on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    public static void runLocationProbe(final BooleanCallback callback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... nothing) {
                LocationManager.getInstance().start();
                return true;
            }
            @Override
            protected void onPostExecute(Boolean ignore) {
                callback.requestResult(PermissionHelper.hasLocationPermission());
            }
        }.execute();
    }

    /**
     * Queries the call log and reports the call-log permission.
     *
     * @param callback Observer notified with the call-log access result on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    public static void runCallLogProbe(final BooleanCallback callback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... nothing) {
                CallLogOperations.triggerCallLogQuery();
                return true;
            }
            @Override
            protected void onPostExecute(Boolean ignore) {
                callback.requestResult(PermissionHelper.hasCallLogPermission());
            }
        }.execute();
    }
}
