/*
 * Checks the app-data helpers against Robolectric's application context: which server URL Config
 * picks from saved preferences, how numeric status codes map to Codes.StatusCode, and what
 * Dependencies stores and derives from a signed-in session. Date and time formats come from the
 * fleet_info of the saved login data, with a fixed default when the fleet leaves them out. The
 * last test shows that a stored session alone does not let SignInActivity move on: the installed
 * version code must also match.
 */
package com.obvalin.appdata;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.google.gson.Gson;
import com.obvalin.HomeActivity;
import com.obvalin.activities.SignInActivity;
import com.obvalin.model.LoginData;
import com.obvalin.utility.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Config's server choice, the status codes, the Dependencies session store and its version-code check.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDataTest {

    /**
     * Each test reads and writes preferences through this application.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void serverUrlIsTheReleaseUrlUnlessManualModeIsSet() {
        // With no mode saved, the release URL is used.
        assertEquals("https://api.backend.example/", Config.getServerUrl(context));
        Prefs.with(context).save("obvalin_app_mode", "MANUAL");
        // Manual mode without a saved manual URL still falls back to the release URL; the server
        // changes only when both are saved.
        assertEquals("https://api.backend.example/", Config.getServerUrl(context));
        Prefs.with(context).save("obvalin_app_manual_mode", "http://localhost:1234/");
        assertEquals("http://localhost:1234/", Config.getServerUrl(context));
    }

    @Test
    public void statusCodesMapToTheFirstMatchOrNone() {
        // Known codes map to their constants, and an unknown code gives NONE rather than null or
        // an exception.
        assertEquals(Codes.StatusCode.INVALID_ACCESS_TOKEN, Codes.StatusCode.get(101));
        assertEquals(Codes.StatusCode.TASK_DELETED, Codes.StatusCode.get(501));
        assertEquals(Codes.StatusCode.NONE, Codes.StatusCode.get(12345));
    }

    @Test
    public void sessionIsStoredAndFormatsComeFromTheFleet() {
        // Before anything is saved, the token reads as an empty string while the fleet id is null.
        assertEquals("", Dependencies.getAccessToken(context));
        assertNull(Dependencies.getFleetId(context));
        Dependencies.saveAccessToken(context, "token-1");
        Dependencies.saveLoginData(context, new Gson().fromJson(
                "{\"fleet_info\":[{\"fleet_id\":\"7\",\"date_format\":\"DD-MM-YYYY\",\"time_format\":\"HH:mm\"}]}",
                LoginData.class));
        assertEquals("token-1", Dependencies.getAccessToken(context));
        // The fleet's DD-MM-YYYY becomes the Java pattern dd-MM-yyyy, joined to the time format by
        // a space; HH marks a 24-hour clock.
        assertEquals("dd-MM-yyyy HH:mm", Dependencies.getDateAndTimeFormat(context));
        assertEquals(true, Dependencies.is24HourFormat(context));

        // A fleet entry without formats falls back to dd-MMM-yy hh:mm aa.
        Dependencies.saveLoginData(context, new Gson().fromJson("{\"fleet_info\":[{}]}", LoginData.class));
        assertEquals("dd-MMM-yy hh:mm aa", Dependencies.getDateAndTimeFormat(context));
    }

    @Test
    public void aStoredSessionStartsOnlyWhileTheInstalledVersionCodeIsTheExpectedOne() throws Exception {
        Dependencies.saveAccessToken(context, "token-1");
        Dependencies.saveLoginData(context, new Gson().fromJson("{\"fleet_info\":[{}]}", LoginData.class));
        SignInActivity start = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // With the package info Robolectric installs by default, the stored session goes straight
        // to HomeActivity and no dialog is shown.
        assertEquals(HomeActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());

        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // After the package is reinstalled with another version code, the sign-in screen opens
        // nothing and shows a dialog instead.
        info.versionCode = 4112;
        shadowOf(context.getPackageManager()).installPackage(info);
        start = Robolectric.buildActivity(SignInActivity.class).setup().get();
        assertNull(shadowOf(start).getNextStartedActivity());
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
