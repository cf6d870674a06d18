package com.velnetec.edu.mate.network;

import b.m;

import com.velnetec.edu.mate.util.JsonUtils;

import java.util.concurrent.Executor;

import okhttp3.HttpUrl;

import retrofit.gson.GsonConverterFactory;
import retrofit.utils.Singleton;

/**
 * Retrofit instances configured with Gson and OkHttp.
 */
public class RetrofitHolder {

    private static final Singleton<GsonConverterFactory> gsonFactorySingleton = new Singleton<GsonConverterFactory>() {
        @Override
        protected GsonConverterFactory create() {
            return buildGsonFactory();
        }

        protected GsonConverterFactory buildGsonFactory() {
            return GsonConverterFactory.create(JsonUtils.gson());
        }
    };

    private static final Singleton<m> retrofitSingleton = new Singleton<m>() {
        @Override
        protected m create() {
            return buildRetrofit();
        }

        protected m buildRetrofit() {
            m.a_2 retrofitBuilder = new m.a_2()
                    .a(HttpClientHolder.getClient())
                    .a(gsonFactorySingleton.get());
            retrofitBuilder.a(HttpUrl.e("http://kid.example/"));
            return retrofitBuilder.a();
        }
    };

    private static final Singleton<m> syncRetrofitSingleton = new Singleton<m>() {
        @Override
        protected m create() {
            return buildSyncRetrofit();
        }

        protected m buildSyncRetrofit() {
            return retrofitSingleton.get().c()
                    .a(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            command.run();
                        }
                    })
                    .a();
        }
    };

    public static m getRetrofit() {
        return retrofitSingleton.get();
    }

    public static m getSyncRetrofit() {
        return syncRetrofitSingleton.get();
    }
}
