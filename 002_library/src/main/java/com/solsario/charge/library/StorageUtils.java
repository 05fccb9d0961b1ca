/*
 * Saves and reads typed key/value pairs in one private SharedPreferences file, named after the
 * app's package name plus a fixed suffix. Every public method first calls
 * preparePreferencesObject, so any call made before SayanCharge.appContext is set throws a
 * RuntimeException. The first call that passes that check opens the file, and later calls reuse
 * it. Writes use commit, so each store or remove blocks until the write finishes.
 */
package com.solsario.charge.library;

import android.content.Context;
import android.content.SharedPreferences;

class StorageUtils {
    /**
     * Cached after the first successful open and shared by every method of the class.
     */
    private static SharedPreferences prefs;

    public static void storeString(String key, String value) {
        preparePreferencesObject();
        // commit returns whether the write succeeded, but that result is discarded here and in the
        // other writers.
        prefs.edit().putString(key, value).commit();
    }

    public static void storeInt(String key, int value) {
        preparePreferencesObject();
        prefs.edit().putInt(key, value).commit();
    }

    public static void storeBoolean(String key, boolean value) {
        preparePreferencesObject();
        prefs.edit().putBoolean(key, value).commit();
    }

    public static void storeLong(String key, long value) {
        preparePreferencesObject();
        prefs.edit().putLong(key, value).commit();
    }

    public static String getString(String key, String defaultValue) {
        preparePreferencesObject();
        return prefs.getString(key,defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        preparePreferencesObject();
        return prefs.getInt(key,defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        preparePreferencesObject();
        return prefs.getBoolean(key,defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        preparePreferencesObject();
        return prefs.getLong(key,defaultValue);
    }

    public static void remove(String key) {
        preparePreferencesObject();
        prefs.edit().remove(key).commit();
    }

    private static void preparePreferencesObject() {
        // This check runs on every call, even after prefs is cached.
        if (SayanCharge.appContext == null) {
            throw new RuntimeException("applicationContext is null. You must call SayanCharge.initialize(Context, int) before using this library.");
        }
        if (prefs == null) {
            prefs = SayanCharge.appContext.getSharedPreferences( SayanCharge.appContext.getPackageName() + ".sayan.library.storage",Context.MODE_PRIVATE);
        }
    }
}
