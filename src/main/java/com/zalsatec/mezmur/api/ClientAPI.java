package com.zalsatec.mezmur.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client of the web API. The base URL is the system property
 * "mezmur.api.url", by default the API on the media host.
 */
public class ClientAPI {
    public static final String API_URL_SETTING = "mezmur.api.url";
    private static final String DEFAULT_API_URL = "https://media.example/api/";

    private static Retrofit mRetrofit;

    /**
     * Callbacks run on the main thread, where the screens update their views.
     */
    private static final Executor MAIN_THREAD = new Executor() {
        @Override
        public void execute(Runnable command) {
            new Handler(Looper.getMainLooper()).post(command);
        }
    };

    /**
     * The client is kept while the setting stays the same, and rebuilt when it changes.
     */
    public static synchronized APIService provideAPIService() {
        String baseUrl = System.getProperty(API_URL_SETTING, DEFAULT_API_URL);
        if (mRetrofit == null || !mRetrofit.baseUrl().toString().equals(baseUrl)) {
            mRetrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(MAIN_THREAD)
                    .build();
        }
        return mRetrofit.create(APIService.class);
    }
}
