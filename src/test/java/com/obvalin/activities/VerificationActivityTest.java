/*
 * Signs in as an agent whose account still awaits verification and fills the signup template that
 * VerificationActivity shows. The screen's own check blocks a submit while mandatory fields are
 * empty, but it is the server's reply that rejects the unticked licence box, and only a complete
 * submit reaches HomeActivity. Fields are reached by their position in llFields, so their order
 * matters: the licence checkbox first, then the vehicle dropdown, then the checklist.
 */
package com.obvalin.activities;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An agent awaiting verification fills the signup template's checkbox, dropdown and checklist.
 */
@RunWith(RobolectricTestRunner.class)
public class VerificationActivityTest {

    /**
     * Rule whose server stores the submitted signup values under the agent's email.
     */
    @Rule
    public final Screens.Backend backend = new Screens.Backend();

    @Test
    public void templateIsFilledAndSubmittedOnceMandatoryValuesAreThere() {
        VerificationActivity screen = Screens.next(Screens.fillSignIn("new.agent@example.com", "welcome123"),
                VerificationActivity.class);
        // Until the template is accepted, a start with the stored session reopens verification.
        Screens.next(Robolectric.buildActivity(SignInActivity.class).setup().get(), VerificationActivity.class);
        LinearLayout fields = screen.findViewById(R.id.llFields);

        screen.findViewById(R.id.btnSubmit).performClick();
        // A submit with nothing filled in stops at the screen's own check and sends no request.
        Screens.waitFor(() -> Screens.texts(screen).contains(screen.getString(R.string.please_fill_all_mandatory_fields)));
        assertEquals(0, backend.server.requestCount("submit_signup_template"));

        // Tapping the dropdown row opens a list dialog whose first entry is the select
        // placeholder, so index 2 is the second real choice, Bike.
        fields.getChildAt(1).findViewById(R.id.rlParent).performClick();
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.select_text), choices.getListView().getAdapter().getItem(0));
        shadowOf(choices).clickOnItem(2);
        Screens.waitFor(() -> Screens.texts(screen).contains("Bike"));

        View checklist = fields.getChildAt(2);
        RecyclerView items = checklist.findViewById(R.id.rvCheckList);
        // Tapping the header opens the checklist; the first item, ticked here, is Helmet, as the
        // stored value later shows.
        checklist.findViewById(R.id.rlCheckList).performClick();
        Screens.waitFor(items::isShown);
        items.getChildAt(0).findViewById(R.id.cbCheckListItem).performClick();
        // Idling the main looper for a second lets the tick, and then the collapse, settle before
        // the list's visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        checklist.findViewById(R.id.rlCheckList).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(items.isShown());

        // The unticked licence box passes the screen's own check; the server's refusal names it.
        screen.findViewById(R.id.btnSubmit).performClick();
        Screens.waitFor(() -> Screens.texts(screen).contains("Please fill I hold a driving licence."));
        // Tapping the checkbox row ticks the licence box, which lets the third submit through.
        fields.getChildAt(0).findViewById(R.id.rlParent).performClick();
        screen.findViewById(R.id.btnSubmit).performClick();
        Screens.next(screen, HomeActivity.class);
        // The checkbox is stored as the string true, and the checklist as JSON whose items each
        // carry a value and a check flag.
        JsonObject values = backend.server.getSignupValues("new.agent@example.com");
        assertEquals("true", values.get("I hold a driving licence").getAsString());
        assertEquals("Bike", values.get("Vehicle").getAsString());
        assertTrue(values.get("Kit I carry").getAsString().contains("{\"value\":\"Helmet\",\"check\":true}"));
        // Once the template is accepted, a fresh start with the stored session goes straight to
        // HomeActivity.
        Screens.next(Robolectric.buildActivity(SignInActivity.class).setup().get(), HomeActivity.class);
    }
}
