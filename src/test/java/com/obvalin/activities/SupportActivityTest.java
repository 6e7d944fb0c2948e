/*
 * Tests the support screen as Home opens it from its Support button, with each test starting from
 * a signed-in Home against a new backend server. Taps on the screen's views must start intents: a
 * dial, an email, WhatsApp's store page or the app itself, and a tap on the bar that finishes the
 * screen. The started helper waits for each intent and takes it off Robolectric's list, so the
 * intent read after the next tap is a new one.
 */
package com.obvalin.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.Screens;
import com.obvalin.appdata.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The support screen as Home opens it: call, email, WhatsApp or its store page, and back.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportActivityTest {

    /**
     * The rule gives each test its own server, and shutting that server down part way through a
     * test affects only that test.
     */
    @Rule
    public final Screens.Backend backend = new Screens.Backend();
    private SupportActivity support;

    @Before
    public void openSupport() throws Exception {
        HomeActivity home = Screens.signIn();
        home.findViewById(R.id.btnSupport).performClick();
        support = Screens.next(home, SupportActivity.class);
    }

    @After
    public void stop() throws Exception {
        // Config.isWhiteLabel is a static field, so a test that turns it off would carry that into
        // later tests; after each test it is reset to true.
        Config.isWhiteLabel = true;
    }

    private Intent started() {
        // The intent is started only after the click has been handled, so the helper waits for it
        // before taking it off the queue.
        Screens.waitFor(() -> shadowOf(support).peekNextStartedActivity() != null);
        return shadowOf(support).getNextStartedActivity();
    }

    @Test
    public void callsAndOpensWhatsAppOrItsStorePage() {
        support.findViewById(R.id.tvChannelIcon).performClick();
        Intent call = started();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The call is a dial intent, not a direct call, and its number is read from the app's
        // strings.
        assertEquals("tel:" + support.getString(R.string.company), call.getDataString());

        support.findViewById(R.id.tv_loading_text).performClick();
        // With WhatsApp not installed, the tap opens its store page instead.
        assertEquals("https://play.google.com/store/apps/details?id=com.whatsapp", started().getDataString());

        // The package is installed, along with an activity whose filter takes https VIEW intents,
        // so that the package manager resolves the link to WhatsApp.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(support.getPackageManager()).installPackage(whatsapp);
        ComponentName chat = new ComponentName("com.whatsapp", "Chat");
        shadowOf(support.getPackageManager()).addActivityIfNotPresent(chat);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addDataScheme("https");
        links.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(support.getPackageManager()).addIntentFilterForActivity(chat, links);
        support.findViewById(R.id.tv_loading_text).performClick();
        Intent opened = started();
        // Once WhatsApp resolves, the same tap targets its package with a send link instead of the
        // store page.
        assertEquals("com.whatsapp", opened.getPackage());
        assertTrue(opened.getDataString().startsWith("https://api.whatsapp.com/send"));

        support.findViewById(R.id.llBar1).performClick();
        // Tapping the bar finishes the screen, which acts as Back.
        assertTrue(support.isFinishing());
    }

    @Test
    public void emailsTheWhiteLabelTheServersOrTheFallbackAddress() throws Exception {
        // With white label on, the address comes from the app's strings, and the subject carries
        // fleet id 7.
        support.findViewById(R.id.tvFileName).performClick();
        Intent email = started();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:" + support.getString(R.string.sync_error), email.getDataString());
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).contains("7"));

        // With white label off, the address comes from the server.
        Config.isWhiteLabel = false;
        support.findViewById(R.id.tvFileName).performClick();
        assertEquals("mailto:fleet.help@example.com", started().getDataString());

        // Once the server is down, the address falls back to the one in the app's strings.
        backend.server.shutdown();
        support.findViewById(R.id.tvFileName).performClick();
        assertEquals("mailto:" + support.getString(R.string.sync_error), started().getDataString());
    }
}
