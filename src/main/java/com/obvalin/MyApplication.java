package com.obvalin;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application; keeps the application context for code that has no other context.
 */
public class MyApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, so getAppContext returns null until the Application has been created.
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
