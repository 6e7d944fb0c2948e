/*
 * Keeps one ApiInterface and the base URL it was built for, and rebuilds it whenever Config
 * returns a different URL, so a server switch takes effect on the next call. The synchronized
 * method guards both static fields.
 */
package com.obvalin.retrofit2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obvalin.appdata.Config;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Gives the server's calls on the base URL that Config chooses, called back on the main thread.
 */
public class RestClient {

    private static String baseUrl;
    private static ApiInterface apiInterface;

    public static synchronized ApiInterface getApiInterface(Context context) {
        String serverUrl = Config.getServerUrl(context);
        if (apiInterface == null || !serverUrl.equals(baseUrl)) {
            // Callbacks are posted to the main looper, so ResponseResolver can show dialogs and
            // snackbars from them.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            apiInterface = new Retrofit.Builder()
                    .baseUrl(serverUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(mainHandler::post)
                    .build()
                    .create(ApiInterface.class);
            baseUrl = serverUrl;
        }
        return apiInterface;
    }
}
