/*
 * Gets an interceptor from NetUsageRecorder and wraps it in a Monitor, which the caller adds to
 * its own OkHttpClient.Builder before building the client.
 */
package com.velnetec.platform.performance.network;

import android.content.Context;

import com.velnetec.platform.performance.PerformanceListener;
import com.velnetec.platform.performance.internal.LogListener;
import com.velnetec.platform.performance.internal.NetUsageRecorder;

import java.util.concurrent.ExecutorService;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * Builds the network usage monitor: an application interceptor that records each request's bytes
 * (NetUsageRecorder) and tells the listener.
 */
public class OkHttpMonitorBuilder {

    private final Context context;
    private final ExecutorService executor;
    /**
     * There is no setter, so every recorded request goes to this LogListener.
     */
    private final PerformanceListener listener = new LogListener();

    public OkHttpMonitorBuilder(Context context, ExecutorService executor) {
        this.context = context;
        this.executor = executor;
    }

    public Monitor build() {
        // Each build call creates a new recorder, so two Monitors record separately.
        return new Monitor(NetUsageRecorder.create(context, listener, executor));
    }

    public static class Monitor {
        private final Interceptor interceptor;

        Monitor(Interceptor interceptor) {
            this.interceptor = interceptor;
        }

        /**
         * Registered as an application interceptor, so OkHttp runs it once per call even across
         * redirects and retries. Call this before builder.build(), because clients built earlier
         * do not get it.
         */
        public void applyTo(OkHttpClient.Builder builder) {
            builder.addInterceptor(interceptor);
        }
    }
}
