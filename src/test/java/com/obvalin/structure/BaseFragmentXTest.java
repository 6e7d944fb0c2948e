/*
 * Checks, under Robolectric, that removing a BaseFragmentX from a running activity sets the child
 * fragment manager field back to null, reading that private field through reflection.
 */
package com.obvalin.structure;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * A detached fragment lets go of its child fragment manager.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseFragmentXTest {

    @Test
    public void detachClearsTheChildManager() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BaseFragmentX fragment = new BaseFragmentX();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        // The result is discarded: this call only makes the child manager exist, so the first
        // assertion has a non-null field to see.
        fragment.getChildFragmentManager();
        // The field is declared on the support Fragment class, not on BaseFragmentX, so it is
        // looked up there.
        Field field = Fragment.class.getDeclaredField("mChildFragmentManager");
        field.setAccessible(true);
        assertNotNull(field.get(fragment));

        // commitNow removes the fragment synchronously, so the field can be read right after.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        assertNull(field.get(fragment));
    }
}
