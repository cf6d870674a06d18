/*
 * Provides two Retrofit instances that share one Gson converter factory and the HttpClientHolder
 * client. The default one keeps Retrofit's normal callback delivery; the sync one is derived from
 * it and runs callbacks directly on whichever thread delivers the response.
 */
package com.velnetec.edu.mate.network;

import com.velnetec.edu.mate.util.JsonUtils;
import com.velnetec.edu.mate.util.Lazy;

import java.util.concurrent.Executor;

import okhttp3.HttpUrl;

import retrofit.gson.GsonConverterFactory;
import retrofit2.Retrofit;

/**
 * Retrofit instances configured with Gson and OkHttp.
 */
public class RetrofitHolder {

    private static final Lazy<GsonConverterFactory> gsonFactorySingleton = new Lazy<GsonConverterFactory>() {
        @Override
        protected GsonConverterFactory create() {
            return buildGsonFactory();
        }

        protected GsonConverterFactory buildGsonFactory() {
            return GsonConverterFactory.create(JsonUtils.gson());
        }
    };

    private static final Lazy<Retrofit> retrofitSingleton = new Lazy<Retrofit>() {
        @Override
        protected Retrofit create() {
            return buildRetrofit();
        }

        // Builds against HttpClientHolder.getClient(), so timeouts and dispatching come from that
        // single client.
        protected Retrofit buildRetrofit() {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                    .client(HttpClientHolder.getClient())
                    .addConverterFactory(gsonFactorySingleton.get());
            // Relative endpoint paths resolve against this base URL, which Retrofit requires to
            // end with '/'.
            retrofitBuilder.baseUrl(HttpUrl.parse("http://kid.example/"));
            return retrofitBuilder.build();
        }
    };

    private static final Lazy<Retrofit> syncRetrofitSingleton = new Lazy<Retrofit>() {
        @Override
        protected Retrofit create() {
            return buildSyncRetrofit();
        }

        protected Retrofit buildSyncRetrofit() {
            // newBuilder carries over the client, converter and base URL; only the callback
            // executor is replaced, with one that runs each command inline instead of posting it
            // elsewhere.
            return retrofitSingleton.get().newBuilder()
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            command.run();
                        }
                    })
                    .build();
        }
    };

    public static Retrofit getRetrofit() {
        return retrofitSingleton.get();
    }

    public static Retrofit getSyncRetrofit() {
        return syncRetrofitSingleton.get();
    }
}
