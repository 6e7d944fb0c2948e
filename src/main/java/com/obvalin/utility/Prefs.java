/*
 * Wraps one private SharedPreferences file. with creates a new wrapper on each call, which stays
 * cheap because Android caches the preferences by name. Writes use apply, so a later read sees the
 * value at once while the disk write happens in the background.
 */
package com.obvalin.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * The app's stored settings (SharedPreferences "obvalin_prefs"); objects are kept as Gson JSON.
 */
public class Prefs {

    private static final String PREFS_NAME = "obvalin_prefs";

    private final SharedPreferences preferences;

    private Prefs(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static Prefs with(Context context) {
        return new Prefs(context);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void save(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Reading a key as a different type from the one it was saved with throws ClassCastException.
     */
    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void save(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void save(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void save(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    /**
     * A boxed Integer, Long or Boolean argument picks this overload rather than the primitive
     * ones, so it is stored as JSON text and must be read back with getObject or getString.
     */
    public void save(String key, Object value) {
        save(key, new Gson().toJson(value));
    }

    /**
     * The object saved under the key, or null when none is.
     */
    public <T> T getObject(String key, Class<T> cls) {
        // If the stored text is not JSON of the class's shape, Gson throws.
        String json = getString(key, null);
        return json == null ? null : new Gson().fromJson(json, cls);
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
