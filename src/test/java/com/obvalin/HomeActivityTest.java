/*
 * Drives sign-in and Home through real activities under Robolectric, against the backend server
 * that the Backend rule starts and points the app at for each test. Each test signs in through
 * Screens, taps Home's buttons, and then checks three places: the texts on screen, what Realm
 * holds on the device, and what the server stored or was asked for. Replies come back on other
 * threads, so every check that follows a network call waits with Screens.waitFor, which idles the
 * main looper until the condition holds.
 */
package com.obvalin;

import android.content.Intent;

import com.obvalin.activities.SignInActivity;
import com.obvalin.appdata.Dependencies;
import com.obvalin.database.RealmOperations;
import com.obvalin.location.LocationUpdateService;
import com.obvalin.model.Task;
import com.obvalin.model.offlinedatabase.RealmCustomFields;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in and Home: the task list, Sync, Logout and the end of a session.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Each test gets a new BackendServer from the rule, started before the test and shut down
     * after it, so request counts and stored tasks are read from that test's own server.
     */
    @Rule
    public final Screens.Backend backend = new Screens.Backend();

    /**
     * The check for a finished session is that Home starts SignInActivity and leaves an empty
     * access token. The test waits on peekNextStartedActivity first because the start happens only
     * after a reply is handled on the main looper; getNextStartedActivity then takes the intent
     * off the queue.
     */
    private static void assertSignInShown(HomeActivity home) {
        Screens.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", Dependencies.getAccessToken(home));
    }

    @Test
    public void signInRefusesEmptyFieldsAndWrongPasswordsThenListsTheTasks() {
        // With an empty email, the refusal is shown as text on the sign-in screen itself.
        SignInActivity empty = Screens.fillSignIn("", Screens.PASSWORD);
        Screens.waitFor(() -> Screens.texts(empty).contains(empty.getString(R.string.sign_in_enter_email)));
        // A wrong password shows the server's message, and the null next-started activity proves
        // that no screen was opened.
        SignInActivity wrong = Screens.fillSignIn(Screens.EMAIL, "wrong");
        Screens.waitFor(() -> Screens.texts(wrong).contains("The email or password is wrong."));
        assertNull(shadowOf(wrong).getNextStartedActivity());

        // signIn returns as soon as task 101 is listed, so the other two job ids are checked here,
        // along with fleet id 7, a saved token and the started LocationUpdateService.
        HomeActivity home = Screens.signIn();
        assertTrue(Screens.texts(home).containsAll(java.util.Arrays.asList("101", "102", "103")));
        assertEquals("7", Dependencies.getFleetId(home));
        assertFalse(Dependencies.getAccessToken(home).isEmpty());
        assertEquals(LocationUpdateService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void syncSendsPendingWorkAndItsMediaThenRefreshes() throws Exception {
        HomeActivity home = Screens.signIn();
        // Task 101 is set to status 1 on the device, and a pending action is recorded for it, so
        // Sync has a status change to send.
        Task task = RealmOperations.getTaskViaId(home, "101");
        task.setJob_status(1);
        RealmOperations.insertPendingAction(home, "101", "", 1, "");
        RealmOperations.updateRealmDatabase(home, task);
        // A three-byte file is stored as an added image of task 101, so Sync must upload media as
        // well as the status.
        File photo = new File(home.getFilesDir(), "shelf.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        RealmOperations.insertImage(home, "photo", "custom_field_image_added", "101", photo.getPath(), null, "");

        home.findViewById(R.id.btnSync).performClick();
        // After sending, Sync reloads the list, so the wait is on the row's status text for the
        // started status.
        Screens.waitFor(() -> Screens.texts(home).contains(home.getString(R.string.home_task_status) + " " + home.getString(R.string.status_started)));
        // Nothing may stay pending and no cached image may remain, while the server's task must
        // hold job_status 1 and name the uploaded file.
        assertFalse(RealmOperations.isPending(home));
        assertEquals(0, RealmOperations.getRealmInstance(home).where(RealmCustomFields.class).findAll().size());
        assertEquals(1, backend.server.getTask("101").get("job_status").getAsInt());
        assertTrue(backend.server.getTask("101").toString().contains("shelf.jpg"));

        // media stored while no task is pending are sent too
        File porch = new File(home.getFilesDir(), "porch.jpg");
        Files.write(porch.toPath(), new byte[]{4, 5, 6});
        RealmOperations.insertImage(home, "photo", "custom_field_image_added", "101", porch.getPath(), null, "");
        home.findViewById(R.id.btnSync).performClick();
        // With no status change to refresh the list, the wait here is on Realm's image cache
        // emptying instead.
        Screens.waitFor(() -> RealmOperations.getRealmInstance(home).where(RealmCustomFields.class).findAll().isEmpty());
        assertTrue(backend.server.getTask("101").toString().contains("porch.jpg"));
    }

    @Test
    public void logoutIsHeldWhileWorkStaysPending() {
        HomeActivity home = Screens.signIn();
        // A task built from only a job id and a relationship value is saved on the device, which
        // gives logout pending work to send before it can end the session.
        RealmOperations.updateRealmDatabase(home, new com.google.gson.Gson().fromJson(
                "{\"job_id\":\"999\",\"pickup_delivery_relationship\":\"x\"}", Task.class));
        home.findViewById(R.id.btnLogout).performClick();
        // The wait covers exactly one update_offline_data request and the syncingFail flag being
        // set, which shows the pending send failed.
        Screens.waitFor(() -> backend.server.requestCount("update_offline_data") == 1 && RealmOperations.syncingFail);
        // When sending fails, logout opens no sign-in screen and keeps the token.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(Dependencies.getAccessToken(home).isEmpty());
    }

    @Test
    public void logoutEndsTheSessionOnceNothingIsPending() {
        HomeActivity home = Screens.signIn();
        // Task 102 is saved back as the server sent it before logout is tapped.
        RealmOperations.updateRealmDatabase(home, RealmOperations.getTaskViaId(home, "102"));
        home.findViewById(R.id.btnLogout).performClick();
        // The session ends with one fleet_logout request, and the device's copy of task 102 is
        // removed.
        assertSignInShown(home);
        assertEquals(1, backend.server.requestCount("fleet_logout"));
        assertNull(RealmOperations.getTaskViaId(home, "102"));
    }

    @Test
    public void anInvalidTokenEndsTheSession() {
        HomeActivity home = Screens.signIn();
        // Replacing the token with "stale" makes the next Sync request end the session the same
        // way logout does.
        Dependencies.saveAccessToken(home, "stale");
        home.findViewById(R.id.btnSync).performClick();
        assertSignInShown(home);
    }
}
