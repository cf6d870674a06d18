package com.velnetec.edu.mate.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Long-lived service of the stores' process: started once the stores run, and bound by the main
 * process so that process keeps the stores' process alive. It restarts after being killed.
 */
public class EduClientService extends Service {

    private final IBinder binder = new Binder();

    public static void start(Context context) {
        context.startService(new Intent(context, EduClientService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
