package com.velnetec.edu.mate;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.bugtags.library.Bugtags;
import com.bugtags.library.BugtagsOptions;
import com.tencent.mmkv.MMKV;
import com.gardatia.emm.framework.flux.Flux;
import com.gardatia.emm.framework.flux.StoreAction;
import com.gardatia.sandbox.guard.core.UUEnv;
import com.velnetec.edu.mate.activity.ActivityFinisher;
import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.provider.EduClientProvider;
import com.velnetec.edu.mate.service.EduClientService;
import com.velnetec.edu.mate.storage.StorageDirs;
import com.velnetec.edu.mate.store.AppControlStore;
import com.velnetec.edu.mate.store.AppUseStore;
import com.velnetec.edu.mate.store.ClientConfigStore;
import com.velnetec.edu.mate.store.DeviceControlStore;
import com.velnetec.edu.mate.store.DownloadStore;
import com.velnetec.edu.mate.store.PushStore;
import com.velnetec.edu.mate.store.UploadStore;
import com.velnetec.edu.mate.store.action.ActivationStore;
import com.velnetec.platform.common.concurrent.CompletionTasks;
import com.velnetec.platform.common.scheduler.Scheduler;
import com.velnetec.platform.log.FileLogger;
import com.velnetec.platform.log.ZLog;
import com.velnetec.platform.performance.block.Builder;
import com.velnetec.platform.performance.internal.LogListener;
import com.velnetec.platform.zpush.ZPush;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AppInitializer {

    static void initContext(Context context) {
        // set environment first
        AppEnvUtils.init(context);
        UUEnv.setContext(context);
        MMKV.initialize(AppEnvUtils.getAppContext());

        initLogging();
        // initialize stores
        registerFluxStores();
    }

    private static void initPush(Context context) {
        if (AppEnvUtils.isDaemonProcess()) {
            Log.e("DduInitiator", " buildTime:20190611143948");
            ZPush.init(context);
            ZPush.setDebugMode(false);
        }
    }

    static void initApp(Application application) {
        initPush(application);
        registerQuitReceiver(AppEnvUtils.getAppContext());

        if (AppEnvUtils.isDaemonProcess()) {
            ZLog.log("DduInitiator", "onCreate");
            startBlockMonitor(application);
        }
        // BugTags
        Bugtags.start("YOUR_BUGTAGS_APP_KEY", application, 2,
                new BugtagsOptions.Builder()
                        .trackingLocation(false)
                        .trackingCrashLog(true)
                        .trackingConsoleLog(true)
                        .trackingUserSteps(false)
                        .trackingNetworkURLFilter("(.*)")
                        .build());
    }

    private static void registerQuitReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter(".control.QUIT_A_S_FILTER");
        context.registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                ZLog.log("DduInitiator", "clearActivity:" + ActivityFinisher.finishAllActivities());
            }
        }, intentFilter);
    }

    private static void registerFluxStores() {
        Flux.FluxCallback callback = new Flux.FluxCallback() {

            @Override
            public boolean isConnected() {
                return AccountInfo.isServerBind();
            }

            @Override
            public List<Class<? extends StoreAction>> getActionClasses() {
                // the device became active: LifeCycle resumes the stores when this is dispatched
                return Collections.<Class<? extends StoreAction>>singletonList(ActivationStore.class);
            }

            @Override
            public String serialize(Object object) {
                return null;
            }

            @Override
            public Object deserialize(String json) {
                return null;
            }

            @Override
            public void onReady() {
            }
        };
        Flux.init(
                Arrays.asList(
                        AppUseStore.class,
                        ClientConfigStore.class,
                        UploadStore.class,
                        AppControlStore.class,
                        DeviceControlStore.class,
                        PushStore.class,
                        DownloadStore.class
                ),
                EduClientProvider.CONTENT_URI,
                callback
        );
    }

    private static void startBlockMonitor(final Application application) {
        CompletionTasks tasks = new CompletionTasks();
        tasks.addBackgroundTask(new Runnable() {
            @Override
            public void run() {
                // watch the Flux looper for blocks, then start the client service
                final Builder builder = new Builder(AppEnvUtils.getAppContext(), Scheduler.getInstance().getExecutor());
                builder.setup(Flux.looper(), new File(StorageDirs.getLogDir(), "block"), TimeUnit.MINUTES.toMillis(5))
                        .setListener(new LogListener() {

                            @Override
                            public void onBlock(String name, String logPath) {
                                ZLog.d("DduInitiator", "onThreadBlock-restart daemon:" + logPath);
                            }
                        }).build().start();
                EduClientService.start(application);
            }
        });
        tasks.complete();
    }

    private static void initLogging() {
        if (AppEnvUtils.isDaemonProcess()) {
            new FileLogger(StorageDirs.getLogDir(), 10).start();
        }
        ZLog.init(AppEnvUtils.getAppContext(), ZLog.LEVEL_INFO, StorageDirs.getAppLogDir(), null);
        ZLog.setConsoleLogAllError(true);
        ZLog.setConsoleLogOpen(true);
    }
}
