package com.obvalin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obvalin.activities.SignInActivity;
import com.obvalin.appdata.Config;
import com.obvalin.stub.BackendServer;
import com.obvalin.utility.Prefs;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a user would: the backend stand-in, the app's server setting pointed at it,
 * screens opened from the intents the app starts, and replies awaited on the main looper.
 */
public final class Screens {

    public static final String EMAIL = "agent@example.com";
    public static final String PASSWORD = "obvalin123";

    private Screens() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static BackendServer startBackend() throws Exception {
        BackendServer server = new BackendServer();
        server.start();
        // MANUAL mode makes the app read its server address from this preference. Both must be set
        // before the app's first request.
        Config.setAppMode(app(), Config.AppMode.MANUAL.name());
        // The server is started before its url() is saved.
        Prefs.with(app()).save("obvalin_app_manual_mode", server.url());
        return server;
    }

    /** A test rule: the backend stand-in runs, with the app pointed at it, for each test. */
    public static class Backend extends ExternalResource {
        public BackendServer server;

        @Override
        protected void before() throws Exception {
            server = startBackend();
        }

        @Override
        protected void after() {
            try {
                server.shutdown();
            } catch (IOException e) {
                // after() cannot throw checked exceptions, so a failed shutdown fails the test
                // instead.
                throw new AssertionError(e);
            }
        }
    }

    /** Idles the main looper until the condition holds, as replies arrive from the network. */
    public static void waitFor(BooleanSupplier condition) {
        // There are at most 2000 rounds of 10 ms, so roughly 20 s before "timed out". The sleep
        // lets network threads post their replies, and idle() runs them.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // This idle runs even when the condition held from the start, so waitFor(() -> true)
        // flushes the main looper once.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Waits for the activity to start another screen, checks which, and opens it. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        // The intent is peeked first and then taken off the list, so the next call sees the
        // following start and not this one.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    public static SignInActivity fillSignIn(String email, String password) {
        // Each call builds a new sign-in screen and returns without waiting for the reply. Callers
        // wait for its effect.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.etEmail)).setText(email);
        ((EditText) signIn.findViewById(R.id.etPassword)).setText(password);
        signIn.findViewById(R.id.btnSignIn).performClick();
        return signIn;
    }

    /** Signs in as the data file's agent and returns Home once its tasks are listed. */
    public static HomeActivity signIn() {
        HomeActivity home = next(fillSignIn(EMAIL, PASSWORD), HomeActivity.class);
        // Job 101 shows only once the task list has arrived and been bound.
        waitFor(() -> texts(home).contains("101"));
        return home;
    }

    /** Taps the task's row on Home and opens the screen it starts. */
    public static <T extends Activity> T openTask(HomeActivity home, String jobId, Class<T> screen) {
        ((View) withText(home, jobId).getParent()).performClick();
        return next(home, screen);
    }

    /** Puts the device's network up or down. */
    public static void network(boolean up) {
        // The network is reported as Wi-Fi with subtype 0 and available. Only its state changes
        // between up and down.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** The texts the screen shows, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view is skipped together with everything under it.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            // An empty TextView reports its hint, so an empty input is listed by its hint. A view
            // with neither adds nothing.
            CharSequence text = ((TextView) view).length() > 0 ? ((TextView) view).getText() : ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static View withText(Activity activity, String text) {
        View found = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, found);
        return found;
    }

    private static View find(View view, String text) {
        // This returns the first shown view whose text matches exactly, depth first in layout
        // order.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
