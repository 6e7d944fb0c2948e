package com.obvalin.utility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Moving between screens.
 */
public class Transition {

    public static void transit(Activity activity, Class<?> target, boolean finishCurrent) {
        // The current screen stays on the back stack unless finishCurrent is set.
        activity.startActivity(new Intent(activity, target));
        if (finishCurrent) {
            // finish comes after startActivity, so the new screen opens and this one leaves the
            // back stack.
            activity.finish();
        }
    }

    /**
     * Opens the screen with the extras; the current one stays.
     */
    public static void transit(Activity activity, Class<?> target, Bundle extras) {
        Intent intent = new Intent(activity, target);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivity(intent);
    }

    public static void transitForResult(Activity activity, Class<?> target, int requestCode, Bundle extras) {
        Intent intent = new Intent(activity, target);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // The result comes back to this activity's onActivityResult with requestCode.
        activity.startActivityForResult(intent, requestCode);
    }

    public static void exit(Activity activity) {
        // No result is set here; the caller sees whatever result the screen set before.
        activity.finish();
    }

    /**
     * Closes the screen and keeps the result it has set: the caller sets its extras first, and a
     * setResult here would drop them. The flag (false only when a next task follows) changes
     * nothing else.
     */
    public static void exit(Activity activity, boolean done) {
        activity.finish();
    }
}
