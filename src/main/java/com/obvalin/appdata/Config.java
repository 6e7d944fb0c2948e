/*
 * Chooses the backend base URL the app talks to. Each AppMode constant carries a URL, the chosen
 * mode's name is kept in preferences under "obvalin_app_mode", and getServerUrl resolves the URL
 * from it. Because isRelease returns true, getCurrentAppMode always picks APP and writes "APP"
 * back, unless the stored name is already MANUAL, in which case the URL comes from the
 * "obvalin_app_manual_mode" preference.
 */
package com.obvalin.appdata;

import android.content.Context;
import android.os.Build;

import com.obvalin.utility.Prefs;

@SuppressWarnings("JavaDoc")
public class Config {

    /**
     * Read once when the class loads; it is the running device's SDK level, not the build's
     * target.
     */
    public static final int DEVICE_API_LEVEL = Build.VERSION.SDK_INT;
    public enum AppMode {
        APP("https://api.backend.example/", "app"),
        BETA("https://beta-api.backend.example:444/", "beta"),
        NADEEM("https://dev1-api.backend.example:444/", "test"),
        SIDDHARTHA("https://dev2-api.backend.example:444/", "test"),
        YUKTA("https://dev3-api.backend.example:444/", "test"),
        ISHAN("https://dev4-api.backend.example:444", "test"),
        ANKITA("https://dev5-api.backend.example:444", "test"),
        YUKTATEST("https://dev6-api.backend.example:444/", "test"),
        MANUAL("", "manual");

        private final String serverUrl;


        AppMode(String serverUrl, String mode) {
            this.serverUrl = serverUrl;

        }
    }

    /**
     * Static and mutable, so one value is shared by the whole process and resets to false when the
     * process restarts.
     */
    public static boolean isPunched = false;

    private static AppMode getDefaultAppMode() {

        return AppMode.APP;

    }


    private static boolean isAutomatedBuild() {
        return false;
    }


    public static boolean isRelease() {
       return  true;

    }

    private static AppMode getCurrentAppMode(Context context) {
        AppMode mode = isRelease() ?
                getDefaultAppMode() : getAppMode(context);
        // Saving here means every non-manual URL lookup overwrites the stored mode name with the
        // mode just chosen.
        setAppMode(context, mode.name());
        return mode;
    }


    private static AppMode getAppMode(Context context) {
        // valueOf throws IllegalArgumentException for a stored name matching no constant, for
        // example "manual" in lower case; this path runs only when isRelease is false.
        return AppMode.valueOf(getCurrentAppModeName(context));
    }

    public static String getServerUrl(Context context) {
        // equalsIgnoreCase lets a stored "manual" select the manual branch; if no manual URL was
        // saved, APP's URL is the default.
        return getCurrentAppModeName(context).equalsIgnoreCase(AppMode.MANUAL.name()) ?
                Prefs.with(context).getString("obvalin_app_manual_mode",
                        getDefaultAppMode().serverUrl) : getCurrentAppMode(context).serverUrl;
    }

    public static boolean isWhiteLabel = true;

    public static void setAppMode(Context context, String appMode) {
        Prefs.with(context).save("obvalin_app_mode", appMode);
    }


    public static String getCurrentAppModeName(Context context) {
        return Prefs.with(context).getString("obvalin_app_mode", getDefaultAppMode().name());
    }
}
