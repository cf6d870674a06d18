/*
 * Holds one shared OkHttpClient, built through Lazy, with 60-second timeouts, the app Scheduler's
 * executor behind its dispatcher, and performance monitoring hooks installed.
 */
package com.velnetec.edu.mate.network;

import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.util.Lazy;
import com.velnetec.platform.common.scheduler.Scheduler;
import com.velnetec.platform.performance.network.OkHttpMonitorBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/**
 * OkHttpClient singleton with shared timeouts.
 */
public class HttpClientHolder {

    private static final Lazy<OkHttpClient> clientSingleton = new Lazy<OkHttpClient>() {
        @Override
        protected OkHttpClient create() {
            return buildClient();
        }

        protected OkHttpClient buildClient() {
            // 60 * 1000 ms gives the same 60 s limit for connecting, reading and writing.
            final long timeoutMillis = 60 * 1000L;
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .dispatcher(new Dispatcher(Scheduler.getInstance().getExecutor()));
            // Applied to the builder before build() so the monitor's hooks are part of the
            // finished client; it shares the same Scheduler executor.
            new OkHttpMonitorBuilder(AppEnvUtils.getAppContext(), Scheduler.getInstance().getExecutor())
                    .build().applyTo(builder);
            return builder.build();
        }
    };

    public static OkHttpClient getClient() {
        return clientSingleton.get();
    }
}
