package com.obvalin.appdata;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.obvalin.MyApplication;
import com.obvalin.R;
import com.obvalin.activities.SignInActivity;
import com.obvalin.database.RealmOperations;
import com.obvalin.location.LocationUpdateService;
import com.obvalin.model.FleetInfo;
import com.obvalin.utility.Log;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.opentok.OpenTokPermissionCallback;

import java.util.ArrayList;
import java.util.Locale;

/**
 * App-wide state and checks: the signed-in fleet, language, permissions, network and offline
 * caching, the location service and the end of a session.
 */
public class AppManager {

    private static final String TAG = AppManager.class.getSimpleName();
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no lock.
     */
    private static final AppManager INSTANCE = new AppManager();

    private AppManager() {
    }

    public static AppManager getInstance() {
        return INSTANCE;
    }

    /**
     * The fleet of the stored login data, or null when nobody is signed in.
     */
    public FleetInfo getFleetInfo(Context context) {
        return Dependencies.getFleetInfo(context);
    }

    public FleetInfo getFleetInfo() {
        return getFleetInfo(MyApplication.getAppContext());
    }

    /**
     * The device's language code, e.g. "en".
     */
    public String getLanguage(Context context) {
        return Locale.getDefault().getLanguage();
    }

    public boolean isEnglishLanguage(Context context) {
        // Only the language part is compared, so any English region, such as en_GB, counts as
        // English.
        return Locale.ENGLISH.getLanguage().equals(getLanguage(context));
    }

    /**
     * The word the app uses for a task.
     */
    public String callTaskAs(Context context) {
        return Restring.getString(context, R.string.call_task_as);
    }

    /**
     * No analytics service is part of the app: the event is only logged.
     */
    public void logFirebaseEvent(String eventName) {
        Log.i(TAG, "event: " + eventName);
    }

    public boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true when every permission is granted already (and tells the callback, if any);
     * otherwise asks for the missing ones with the request code and returns false.
     */
    public boolean askUserToGrantPermission(Activity activity, String[] permissions,
                                            OpenTokPermissionCallback callback, int requestCode) {
        // Only the permissions not yet granted are requested, so the system does not ask again for
        // the others.
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!isPermissionGranted(activity, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (callback != null) {
                // The callback runs only when nothing was missing; otherwise the result arrives in
                // the activity's onRequestPermissionsResult with requestCode.
                callback.onPermissionGranted();
            }
            return true;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return false;
    }

    /**
     * Stops the location service if it runs and starts it again.
     */
    public void restartLocationUpdateService(Context context) {
        Intent intent = new Intent(context, LocationUpdateService.class);
        // Stopping first lets onDestroy remove the listener before the new start registers it
        // again.
        context.stopService(intent);
        context.startService(intent);
    }

    /**
     * Ends the session: forgets the token, login data and fleet id, clears the offline store,
     * stops the location service and shows the sign-in screen as a new task.
     */
    public void invalidateSession(Context context, boolean sessionExpired) {
        Log.i(TAG, sessionExpired ? "session expired" : "signed out");
        Prefs prefs = Prefs.with(context);
        prefs.remove("obvalin_access_token");
        prefs.remove("login_data");
        prefs.remove("fleet_id");
        RealmOperations.clearOfflineData(context);
        context.stopService(new Intent(context, LocationUpdateService.class));
        Intent intent = new Intent(context, SignInActivity.class);
        // CLEAR_TASK drops every activity of the task, so back cannot return to signed-in screens;
        // it needs NEW_TASK, which also lets a non-activity context start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * True when there is no network and the fleet caches work offline.
     */
    public boolean isCachingRequired(Context context) {
        return !isNetworkAvailable(context) && isOfflineCaching(context);
    }

    /**
     * True when a request failed for want of network (or its stream ended early) and the fleet
     * caches work offline.
     */
    public boolean isCachingRequired(Context context, int statusCode) {
        // False whatever the status when the fleet does not cache offline.
        return isOfflineCaching(context)
                && (statusCode == Codes.StatusCode.NETWORK_ERROR.getStatusCode()
                || statusCode == Codes.Request.UNEXPECTED_END_OF_STREAM);
    }

    /**
     * True when a change can be sent now or cached for later.
     */
    public boolean isNetworkOrCacheEnable(Context context) {
        return isNetworkAvailable(context) || isOfflineCaching(context);
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    private boolean isOfflineCaching(Context context) {
        FleetInfo fleetInfo = getFleetInfo(context);
        // With nobody signed in there is no fleet, and so no offline caching.
        return fleetInfo != null && fleetInfo.isOfflineCaching();
    }
}
