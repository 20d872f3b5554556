package com.evralio.play.network;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Cria o APIService (Retrofit + Gson) para a DNS informada.
 */
public final class RetrofitClient {

    private static final OkHttpClient client = new OkHttpClient.Builder().build();

    /**
     * One service per base URL, shared by every caller of that base.
     */
    private static final Map<String, APIService> services = new HashMap<>();

    private RetrofitClient() {}

    /**
     * The base may come with or without a trailing slash ("http://host:port" or
     * "http://host:port/"); Retrofit needs it to end in "/".
     */
    public static synchronized APIService getApiService(String baseUrl) {
        String base = baseUrl == null ? "" : baseUrl.trim();
        if (!base.endsWith("/")) base = base + "/";

        APIService service = services.get(base);
        if (service == null) {
            service = new Retrofit.Builder()
                    .baseUrl(base)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    // Callbacks touch views, so they run on the main thread on any runtime.
                    .callbackExecutor(r -> new Handler(Looper.getMainLooper()).post(r))
                    .build()
                    .create(APIService.class);
            services.put(base, service);
        }
        return service;
    }
}
