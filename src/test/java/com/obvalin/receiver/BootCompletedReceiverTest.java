/*
 * Delivers a boot-completed broadcast straight to BootCompletedReceiver and checks which service
 * it starts: none while no access token is saved, LocationUpdateService once a token is saved.
 */
package com.obvalin.receiver;

import android.app.Application;
import android.content.Intent;

import com.obvalin.appdata.Dependencies;
import com.obvalin.location.LocationUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * After a boot, location updates restart only for a signed-in agent.
 */
@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {

    @Test
    public void restartsLocationUpdatesOnlyWithAToken() {
        Application context = RuntimeEnvironment.getApplication();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Without a saved token, the broadcast starts no service.
        new BootCompletedReceiver().onReceive(context, boot);
        assertNull(shadowOf(context).getNextStartedService());

        Dependencies.saveAccessToken(context, "token-1");
        // Once a token is stored, the same broadcast starts the location service.
        new BootCompletedReceiver().onReceive(context, boot);
        assertEquals(LocationUpdateService.class.getName(),
                shadowOf(context).getNextStartedService().getComponent().getClassName());
    }
}
