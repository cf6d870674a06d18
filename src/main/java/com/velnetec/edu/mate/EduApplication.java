package com.velnetec.edu.mate;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.service.EduClientService;

public class EduApplication extends Application {

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Log.e("EduApplication", "attachBaseContext");
        AppInitializer.initContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppInitializer.initApp(this);
        if (!AppEnvUtils.isMainProcess()) {
            return;
        }
        bindClientService(this, connection);
    }

    private static void bindClientService(Context context, ServiceConnection connection) {
        Intent intent = new Intent(context, EduClientService.class);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }
}
