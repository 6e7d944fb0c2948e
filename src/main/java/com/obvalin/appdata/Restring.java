package com.obvalin.appdata;

import android.content.Context;

/**
 * Gives the text of a string resource for showing it.
 */
public class Restring {

    /**
     * Throws Resources.NotFoundException when resId is not a string resource.
     */
    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }
}
