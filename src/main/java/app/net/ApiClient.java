/*
 * Builds one Retrofit client over an OkHttp client with 10-second timeouts, redirect following and
 * an interceptor made from the Context, then hands out Retrofit proxies for three service
 * interfaces. getInstance creates the shared client lazily with double-checked locking, so only
 * the first caller's Context and the AppConstants.apiBaseUrl value at that moment are used. Each
 * service getter creates its proxy on first call and caches it in a static field, so later calls
 * return the same object.
 */
package app.net;

import android.content.Context;

import com.welrovan.network.api.AriesArrayApiService;
import com.welrovan.network.api.ConfigApiService;
import com.welrovan.network.api.NewModelOnlineApiService;

import app.launcher.config.AppConstants;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    /**
     * Volatile so that a thread that passes the unlocked null check in getInstance also sees the
     * fully built retrofit field.
     */
    public static volatile ApiClient instance;
    /**
     * Static caches filled by the getters below; nothing in this class clears them, so the first
     * proxy created for each interface is returned from then on.
     */
    public static volatile ConfigApiService configService;
    public static volatile AriesArrayApiService arrayService;
    public static volatile NewModelOnlineApiService onlineModernService;

    public Retrofit retrofit;

    /**
     * Создаёт клиент Retrofit с базовым адресом API.
     */
    public ApiClient(Context context) {
        // Retrofit's baseUrl throws IllegalArgumentException if the URL's path does not end in
        // "/"; the Gson converter turns response bodies into the model classes.
        retrofit = new Retrofit.Builder()
                .baseUrl(AppConstants.apiBaseUrl)
                .client(buildHttpClient(context))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Возвращает экземпляр ApiClient.
     * @param context контекст приложения
     * @return экземпляр ApiClient
     */
    public static ApiClient getInstance(Context context) {
        // The first check skips locking once the client exists; the second, inside the lock, stops
        // two threads that both saw null from each building a client.
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient(context);
                }
            }
        }

        return instance;
    }


    public synchronized AriesArrayApiService getArrayService()
    {
        // Creates the proxy only on the first call; later calls return the cached one.
        if (arrayService == null) {
            synchronized (AriesArrayApiService.class) {
                // Retrofit builds a dynamic proxy whose methods come from the interface's
                // annotations.
                arrayService = retrofit.create(AriesArrayApiService.class);
            }
        }

        return arrayService;

    }

    public synchronized ConfigApiService getConfigService()
    {
        if (configService == null) {
            synchronized (ConfigApiService.class) {
                configService = retrofit.create(ConfigApiService.class);
            }
        }

        return configService;
    }

    public synchronized NewModelOnlineApiService getOnlineService()
    {
        if (onlineModernService == null) {
            synchronized (NewModelOnlineApiService.class) {
                onlineModernService = retrofit.create(NewModelOnlineApiService.class);
            }
        }

        return onlineModernService;
    }

    /**
     * callTimeout caps the whole call, redirects included, while read and write timeouts apply to
     * each I/O step; a call spending 6 s connecting and 5 s reading fails at 10 s.
     */
    public final OkHttpClient buildHttpClient(Context context) {
        return new OkHttpClient.Builder()
                .addInterceptor(new i.g.a.a(context))
                .callTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();
    }
}
