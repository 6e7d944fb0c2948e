/*
 * Drives the task screens under Robolectric against the Backend rule's server and checks what each
 * status change leaves behind: the server's job_status, uploaded ratings, queued offline statuses,
 * a downloaded file and saved table fields. Helpers set the device's GPS fix, start and complete a
 * task, and pass an activity's result back to its caller by hand, because Robolectric does not
 * deliver results between activities itself. Each test starts from signIn and openTask, then
 * follows the screens through next and waitFor, and checks the server only after the step it
 * waited for has happened.
 */
package com.obvalin.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.database.RealmOperations;
import com.obvalin.services.DownloadService;
import com.obvalin.utility.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.obvalin.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Status changes and what follows them: the completion summary with the server's report, its
 * rating and breakdowns, offline completion sent by the next sync, the taxi task's file, and a
 * table saved from the edit screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskStatusTest {

    /**
     * Rule whose server holds the tasks and counts requests by name; status, ratings and table
     * fields are read back from it.
     */
    @Rule
    public final Backend backend = new Backend();

    /** The GPS fix the device reports. */
    private static void at(double lat, double lng) {
        // The fix is stored as the GPS provider's last known location on the shadow
        // LocationManager, and each call replaces the previous fix.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    private int status() {
        // Reads the status the server holds for task 101, not the local copy, so it reflects only
        // what has been sent: 0 before any change reaches the server, 2 once completion does.
        return backend.server.getTask("101").get("job_status").getAsInt();
    }

    /** Starts task 101 and completes it 0.01 degrees further north, online; returns the summary. */
    private TaskEarningDetailsActivity completeOnline() {
        return complete(openTask(signIn(), "101", TaskDetailsActivity.class));
    }

    private TaskEarningDetailsActivity complete(TaskDetailsActivity details) {
        // The start fix must be set before Start is pressed and the second fix before Complete;
        // the 0.01 degree step in latitude is about 1.11 km, the distance the summary later shows.
        at(10.0, 20.0);
        details.findViewById(R.id.btnStart).performClick();
        // Complete is clicked only once it is shown, which happens after the start has been
        // handled.
        waitFor(() -> details.findViewById(R.id.btnComplete).isShown());
        at(10.01, 20.0);
        details.findViewById(R.id.btnComplete).performClick();
        // Hands over the summary screen that completion opens; callers wait for its report
        // themselves.
        return next(details, TaskEarningDetailsActivity.class);
    }

    /** Rates the customer, presses Continue and hands the summary's result back to the task screen. */
    private static void rateAndContinue(TaskDetailsActivity details, TaskEarningDetailsActivity summary) {
        ((RatingBar) summary.findViewById(R.id.rbUserRating)).setRating(4);
        // waitFor holds until the summary finishes, after which its result code and intent are
        // final.
        summary.findViewById(R.id.btnContinue).performClick();
        waitFor(summary::isFinishing);
        // Delivers the summary's result code and intent to the task screen as onActivityResult
        // would, and this is what makes the task screen open the next task or finish.
        shadowOf(details).receiveResult(summary.getIntent(), shadowOf(summary).getResultCode(), shadowOf(summary).getResultIntent());
    }

    @Test
    public void completionShowsTheFetchedReportRefusesAZeroRatingUploadsTheRatingAndContinuesTheChain() {
        TaskDetailsActivity details = openTask(signIn(), "101", TaskDetailsActivity.class);
        TaskEarningDetailsActivity summary = complete(details);
        // Online completion is sent at once, so the server already holds status 2 when the summary
        // opens.
        assertEquals(2, status());
        // The report arrives after the summary opens, so the distance needs a wait; 10.00 to 10.01
        // degrees of latitude gives 1.11 km, and no time passes between Start and Complete, so the
        // time reads 0 min.
        waitFor(() -> texts(summary).contains("1.11 km"));
        assertTrue(texts(summary).contains("0 min"));

        // Continue with the rating bar still at zero is refused: a message appears, nothing is
        // uploaded and the summary stays open.
        summary.findViewById(R.id.btnContinue).performClick();
        waitFor(() -> texts(summary).contains("Please rate the customer to continue"));
        assertEquals(0, backend.server.requestCount("upload_user_rating"));
        assertFalse(summary.isFinishing());

        rateAndContinue(details, summary);
        // The rating of 4 is stored on the server's task and is also returned to the caller as
        // RESULT_OK with a customer_rating extra.
        assertEquals(4f, backend.server.getTask("101").get("customer_rating").getAsFloat(), 0);
        assertEquals(Activity.RESULT_OK, shadowOf(summary).getResultCode());
        assertEquals(4f, shadowOf(summary).getResultIntent().getFloatExtra("customer_rating", 0), 0);

        // 102 shares 101's pickup-delivery relationship, so Continue opens it; it is the chain's last.
        TaskDetailsActivity second = next(details, TaskDetailsActivity.class);
        // The first task screen finishes once it has opened the next task.
        assertTrue(details.isFinishing());
        assertEquals("102", second.getCurrentTask().getJob_id());
        rateAndContinue(second, complete(second));
        assertTrue(second.isFinishing());
        // Because 102 is last in the chain, finishing it opens nothing further.
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void earningAndPricingBreakdownsShowTheReportsLines() {
        TaskEarningDetailsActivity summary = completeOnline();
        // Waits until the pricing link is shown before either breakdown is opened.
        waitFor(() -> summary.findViewById(R.id.tvShowPricingDetails).isShown());

        summary.findViewById(R.id.tvShowEarningDetails).performClick();
        // Each total is the sum of its lines: 5.00 + 1.33 + 0.00 = 6.33 here and 8.00 + 2.22 +
        // 0.00 = 10.22 for pricing; the zero time lines match the 0 min trip.
        List<String> earning = texts(next(summary, EarningDetailsActivity.class));
        assertTrue(earning.toString(), earning.containsAll(Arrays.asList("Earning details 101",
                "Base pay: 5.00", "Distance pay: 1.33", "Time pay: 0.00", "Total: 6.33")));

        // The same EarningDetailsActivity shows the pricing lines when it is opened from the
        // pricing link.
        summary.findViewById(R.id.tvShowPricingDetails).performClick();
        List<String> pricing = texts(next(summary, EarningDetailsActivity.class));
        assertTrue(pricing.toString(), pricing.containsAll(Arrays.asList("Pricing details 101",
                "Base fare: 8.00", "Distance fare: 2.22", "Time fare: 0.00", "Total: 10.22")));
    }

    @Test
    public void anOfflineCompletionIsCachedAndSentInTheStatusesOfTheNextSync() {
        HomeActivity home = signIn();
        TaskDetailsActivity details = openTask(home, "101", TaskDetailsActivity.class);
        // With the network off, Start and Complete go to the local cache instead of the server; no
        // location is set here, because only the queued statuses are checked.
        network(false);
        details.findViewById(R.id.btnStart).performClick();
        details.findViewById(R.id.btnComplete).performClick();
        next(details, TaskEarningDetailsActivity.class);
        // Nothing has reached the server: there is no change_job_status request, the status is
        // still 0 and the cache reports pending work.
        assertEquals(0, backend.server.requestCount("change_job_status"));
        assertEquals(0, status());
        assertTrue(RealmOperations.isPending(home));

        network(true);
        // A manual sync sends the cached statuses in one update_offline_data request; its data
        // field is a JSON string, which is why it is parsed a second time.
        home.findViewById(R.id.btnSync).performClick();
        waitFor(() -> status() == 2);
        JsonArray statuses = new Gson().fromJson(backend.server.lastRequest("update_offline_data").get("data"), JsonObject.class)
                .getAsJsonArray("statuses");
        // Both changes are kept in the order they were made: 1 for the start, then 2 for the
        // completion.
        assertEquals(2, statuses.size());
        assertEquals(1, statuses.get(0).getAsJsonObject().get("job_status").getAsInt());
        assertEquals(2, statuses.get(1).getAsJsonObject().get("job_status").getAsInt());
        // The pending flag clears after the sync is accepted, which can be later than the server's
        // status change, so it needs its own wait.
        waitFor(() -> !RealmOperations.isPending(home));
    }

    @Test
    public void aTaxiTasksFileIsDownloadedIntoTheAppDirectory() {
        TaxiActivity taxi = openTask(signIn(), "103", TaxiActivity.class);
        // Clears services started before the click, so the next started service is the one the
        // download button starts.
        shadowOf(app()).clearStartedServices();
        taxi.findViewById(R.id.btnDownload).performClick();
        // peek waits without consuming the intent; get then takes that same intent.
        waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());

        // Robolectric records started services but does not run them, so the service is built here
        // and given the captured intent.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        File file = new File(Utils.getDirectory(Constants.FileType.DOWNLOAD_FILE), "103_trip_sheet.txt");
        // read gives "" while the file is missing or unreadable, so the wait keeps polling until
        // the service has written the full text.
        waitFor(() -> read(file).equals("Trip sheet for task 103\nPassenger: Raj Patel\nPick-up: Central Station, Springfield\n"));
        // The download directory lies under the app's external files directory.
        assertTrue(file.getPath().startsWith(app().getExternalFilesDir(null).getPath()));
    }

    private static String read(File file) {
        // Any read failure, including a missing file, returns "" instead of throwing, so callers
        // can poll.
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void aTableEditedInEditTaskIsSavedWhenTheUserSaves() {
        TaskDetailsActivity details = openTask(signIn(), "102", TaskDetailsActivity.class);
        details.findViewById(R.id.btnEdit).performClick();
        EditTaskActivity edit = next(details, EditTaskActivity.class);
        withText(edit, "Items: Open table").performClick();
        // The table screen is only recorded as started, so its intent is taken here and the screen
        // is built from it.
        Intent open = shadowOf(edit).getNextStartedActivity();
        // turned, so recreated, before the edit: it still hands the table back
        SubTaskActivity table = Robolectric.buildActivity(SubTaskActivity.class, open).setup().recreate().get();
        // Edit mode shows the table's cells as EditTexts; two are expected, and they are found in
        // view-tree order.
        table.findViewById(R.id.llEdit).performClick();
        waitFor(() -> editTexts(table.getWindow().getDecorView(), new ArrayList<>()).size() == 2);
        List<EditText> received = editTexts(table.getWindow().getDecorView(), new ArrayList<>());
        // The first cell found takes 2 and the second takes 3; they end up in column 1 of body
        // rows 0 and 1.
        received.get(0).setText("2");
        received.get(1).setText("3");
        table.findViewById(R.id.llSave).performClick();
        assertTrue(table.isFinishing());
        // Saving the table only returns it to the edit screen; nothing is sent to the server until
        // the task itself is saved.
        assertEquals(0, backend.server.requestCount("update_table_fields"));

        // Passes the table's result back to the edit screen, as the system would.
        shadowOf(edit).receiveResult(open, shadowOf(table).getResultCode(), shadowOf(table).getResultIntent());
        edit.findViewById(R.id.btnSave).performClick();
        waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        JsonArray body = null;
        // The table is stored in the custom field labelled items, whose fleet_data is a JSON
        // string holding a body array of rows, each an array of cell objects with a val; body
        // stays null if no such field exists.
        for (JsonElement field : backend.server.getTask("102").getAsJsonObject("fields").getAsJsonArray("custom_field")) {
            if ("items".equals(field.getAsJsonObject().get("label").getAsString())) {
                body = new Gson().fromJson(field.getAsJsonObject().get("fleet_data").getAsString(), JsonObject.class)
                        .getAsJsonArray("body");
            }
        }
        assertEquals("2", body.get(0).getAsJsonArray().get(1).getAsJsonObject().get("val").getAsString());
        assertEquals("3", body.get(1).getAsJsonArray().get(1).getAsJsonObject().get("val").getAsString());
    }

    /**
     * Walks the view tree depth-first, adds each shown EditText in layout order, and returns the
     * same list it was given.
     */
    private static List<EditText> editTexts(View view, List<EditText> found) {
        if (view instanceof EditText && view.isShown()) {
            found.add((EditText) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                editTexts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
