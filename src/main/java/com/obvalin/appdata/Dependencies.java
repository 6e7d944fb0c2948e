/*
 * Offers static getters and setters for app-wide values kept in preferences through Prefs: tokens,
 * device type, signup flag, last refresh time, login data with its fleet info, filters, the Stripe
 * skip flag and an action type. It also reads device facts from Build, TelephonyManager and
 * PackageManager, and builds date and time patterns from the fleet info that AppManager supplies.
 * Every persisted value is keyed by a fixed string, so a getter and its setter must use the same
 * key to meet. The only state held in memory is the bundle behind getFuguBundle, which is lost
 * when the process ends.
 */
package com.obvalin.appdata;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.obvalin.R;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.LoginData;
import com.obvalin.model.userdata.RuleDefinationLocal;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Contains the class to save dependencies.
 */
public class Dependencies {

    /**
     * Default for isSignupEnabled when "signup_enable" has never been saved.
     */
    public static final boolean isSignupAvailable = true;

    /**
     * Expected installed versionCode; getAppVersionCode treats any other value as invalid.
     */
    private static final int DEVICE_APP_CODE_VERSION = 4111;
    private static final String DEVICE_APP_CODE_NAME = "4.1.11";
    /**
     * Fallback device type when "device_type" has never been saved.
     */
    public final static int ANDROID = 952;

    public static String getAccessToken(Context context) {
        // Returns "" when no token has been saved, so an unsaved token and a saved empty one look
        // the same to callers.
        return Prefs.with(context).getString("obvalin_access_token", "");
    }


    public static int getDeviceType(Context context) {
        return Prefs.with(context).getInt("device_type", ANDROID);
    }

    public static void saveDeviceType(Context context, int deviceType) {
        Prefs.with(context).save("device_type", deviceType);
    }

    public static void setSignupEnable(Context context, boolean value) {
        Prefs.with(context).save("signup_enable", value);
    }

    public static boolean isSignupEnabled(Context context) {
        return Prefs.with(context).getBoolean("signup_enable", isSignupAvailable);
    }


    public static long getLastRefreshTime(Context context) {
        // 0 means no refresh time has been saved yet.
        return Prefs.with(context).getLong("last_time_in_millis", 0);
    }

    public static void saveLastRefreshTime(Context context, long millis) {
        Prefs.with(context).save("last_time_in_millis", millis);
    }

    public static String getDeviceToken(Context context) {
        return Prefs.with(context).getString("obvalin_device_token", "");
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Prefixing "" turns a null manufacturer into the text "null" instead of passing null on;
        // the model is appended unchanged after one space.
        return Utils.capitaliseWords("" + manufacturer) + " " + model;
    }

    public static String getDeviceOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns the literal text "Permission not granted" in place of an ID when READ_PHONE_STATE is
     * missing, or when the system still refuses the ID (Android 10 and later keep it from apps
     * that are not privileged). Callers receive text in either case.
     */
    @SuppressWarnings({"MissingPermission"})
    public static String getDeviceId(Activity activity) {
        String deviceId = "Permission not granted";
        if (AppManager.getInstance().isPermissionGranted(activity,
                Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager telephonyManager = (TelephonyManager)
                    activity.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                // If getDeviceId returns null rather than throwing, that null is what the caller
                // receives.
                deviceId = telephonyManager.getDeviceId();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return deviceId;
    }

    @SuppressWarnings("ConstantConditions")
    public static long getAppVersionCode(Activity activity) {
        // Starting from the expected code means a failed lookup keeps this value and so skips the
        // dialog below.
        long appVersionCode = DEVICE_APP_CODE_VERSION;
        try {
            appVersionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // For example, an installed versionCode of 4112 shows the dialog, whose listener closes
        // every activity in the task through finishAffinity, and the method returns 0.
        if (appVersionCode != DEVICE_APP_CODE_VERSION) {
            new AlertDialog.Builder(activity)
                    .message("Version Code is Invalid")
                    .listener((index, extra) -> activity.finishAffinity())
                    .build().show();
            appVersionCode = 0;
        }
        return appVersionCode;
    }

    public static String getAppVersionName(Context context) {
        // Kept as the result when the package lookup throws NameNotFoundException.
        String appVersionName = DEVICE_APP_CODE_NAME;
        try {
            appVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersionName;
    }

    public static long getTimeZoneInMinutes() {
        TimeZone timeZone = TimeZone.getDefault();
        Calendar calendar = GregorianCalendar.getInstance(timeZone);
        // Uses the offset at the current instant, so daylight saving is included; milliseconds are
        // divided by 60000, e.g. +05:30 gives 19800000 / 60000 = 330 and -05:00 gives -300.
        return timeZone.getOffset(calendar.getTimeInMillis()) / (1000 * 60);
    }

    public static void saveAccessToken(Context context, String accessToken) {
        Prefs.with(context).save("obvalin_access_token", accessToken);
    }


    public static void saveDeviceToken(Context context, String deviceToken) {
        Prefs.with(context).save("obvalin_device_token", deviceToken);
    }

    public static FleetInfo getFleetInfo(Context context) {
        // Reads preferences twice and returns only the first fleet entry; it assumes a non-empty
        // list, since an empty one throws IndexOutOfBoundsException.
        return context != null && getLoginData(context) != null ? getLoginData(context).getFleetInfo().get(0) : null;
    }

    public static void saveFleetInfo(Context context, FleetInfo fleetInfo) {
        // Login data must already be saved, because a null here fails at setFleetInfo.
        LoginData loginData = getLoginData(context);
        ArrayList<FleetInfo> fleetInfoArrayList = new ArrayList<>();
        fleetInfoArrayList.add(fleetInfo);
        // Replaces the whole fleet list with a one-entry list, dropping any other entries.
        loginData.setFleetInfo(fleetInfoArrayList);
        saveLoginData(context, loginData);
    }

    public static void saveFleetId(Context context, String fleetId) {
        Prefs.with(context).save("fleet_id", fleetId);
    }

    public static String getFleetId(Context context) {
        // Defaults to null, unlike the token getters, which default to "".
        return Prefs.with(context).getString("fleet_id", null);
    }

    public static void saveLoginData(Context context, LoginData loginData) {
        Prefs.with(context).save("login_data", loginData);
    }

    public static LoginData getLoginData(Context context) {
        return Prefs.with(context).getObject("login_data", LoginData.class);
    }

    /**
     * Held only in memory, so it is not restored after the process restarts.
     */
    private static Bundle fuguBundle;

    public static Bundle getFuguBundle() {
        return fuguBundle;
    }

    public static void setFuguBundle(Bundle fuguBundle) {
        Dependencies.fuguBundle = fuguBundle;
    }

    public static Filters getFilters(Context context) {
        return Prefs.with(context).getObject("filters_home", Filters.class);
    }

    public static void saveFilters(Context context, Filters filters) {
        Prefs.with(context).save("filters_home", filters);
    }

    public static void saveFreelanceFilters(Context context, Filters filters) {
        Prefs.with(context).save("filters_freelance", filters);
    }

    public static Filters getFreeLanceFilters(Context context) {
        return Prefs.with(context).getObject("filters_freelance", Filters.class);
    }


    public static Locale getLocale(Context context) {
        // Built from the language string alone, with no country part.
        return new Locale(AppManager.getInstance().getLanguage(context));
    }

    public static String getStringLocale(Context context) {
        // String.valueOf calls Locale.toString, so a language of "fr" yields "fr".
        return String.valueOf(new Locale(AppManager.getInstance().getLanguage(context)));
    }

    public static boolean isStripeConnectSkipped(Context context) {
        return Prefs.with(context).getBoolean("skip_stripe_connect", false);
    }

    public static void setStripeConnectSkipped(Context context, boolean skipped) {
        Prefs.with(context).save("skip_stripe_connect", skipped);
    }



    public static String getChannel(Context context) {
        // Spaces become underscores, so an app name of "My App" gives
        // "My_App_Android:com.example.courier".
        String channel = context.getString(R.string.app_name) + " " + "Android:com.example.courier";
        return channel.replace(' ', '_');
    }

    public static String getDateFormat(Context context) {
        // Upper-case D and Y mean day-in-year and week-year in SimpleDateFormat patterns, so
        // "DD-MM-YYYY" is turned into "dd-MM-yyyy" before use.
        return Utils.assign(AppManager.getInstance().getFleetInfo(context).getDate_format(), "dd-MMM-yy")
                .replace('D', 'd').replace('Y', 'y');
    }

    public static String getTimeFormat(Context context) {
        return Utils.assign(AppManager.getInstance().getFleetInfo(context).getTime_format(), "hh:mm aa");
    }

    public static String getDateAndTimeFormat(Context context) {
        // The parts are joined by one space, e.g. "dd-MMM-yy hh:mm aa" when both defaults apply.
        String completeFormat = getDateFormat(context) + " " + getTimeFormat(context);
        return Utils.assign(completeFormat, "dd MMM, yyyy'T'hh:mm aa");
    }


    public static boolean is24HourFormat(Context context) {
        // 'H' is the 0-23 hour letter, so "HH:mm" is 24-hour while the default "hh:mm aa" is not.
        return getTimeFormat(context).contains("H");
    }

    public static void saveActionType(Context context, RuleDefinationLocal actionType) {
        Prefs.with(context).save("action_type", actionType);
    }

    /**
     * Package-private, unlike its public setter, so only this package reads the stored action
     * type.
     */
    static RuleDefinationLocal getActionType(Context context) {
        return Prefs.with(context).getObject("action_type", RuleDefinationLocal.class);
    }
}
