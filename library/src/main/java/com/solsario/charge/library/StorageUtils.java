/*
 * Reads and writes key/value pairs in one private SharedPreferences file whose name is the app's
 * package name plus ".sayan.library.storage". The file is opened lazily and kept in prefs. Each
 * write uses commit(), which returns only after the change is written, and its result is ignored.
 */
package com.solsario.charge.library;

import android.content.Context;
import android.content.SharedPreferences;

class StorageUtils {

	/**
	 * Opened once and then reused by every method.
	 */
	private static SharedPreferences prefs = null;

	static void storeString(String key, String value) {
		preparePreferencesObject();
		prefs.edit().putString(key, value).commit();
	}

	static void storeInt(String key, int value) {
		preparePreferencesObject();
		prefs.edit().putInt(key, value).commit();
	}

	static void storeBoolean(String key, boolean value) {
		preparePreferencesObject();
		prefs.edit().putBoolean(key, value).commit();
	}

	static void storeLong(String key, long value) {
		preparePreferencesObject();
		prefs.edit().putLong(key, value).commit();
	}

	static String getString(String key, String defaultValue) {
		preparePreferencesObject();
		return prefs.getString(key, defaultValue);
	}

	static int getInt(String key, int defaultValue) {
		preparePreferencesObject();
		return prefs.getInt(key, defaultValue);
	}

	static boolean getBoolean(String key, boolean defaultValue) {
		preparePreferencesObject();
		return prefs.getBoolean(key, defaultValue);
	}

	static long getLong(String key, long defaultValue) {
		preparePreferencesObject();
		return prefs.getLong(key, defaultValue);
	}

	static void remove(String key) {
		preparePreferencesObject();
		prefs.edit().remove(key).commit();
	}

	/**
	 * Checks SayanCharge.appContext on every call, even after prefs is cached, so any access
	 * before initialization throws RuntimeException.
	 */
	private static void preparePreferencesObject() {
		if (SayanCharge.appContext == null)
			throw new RuntimeException(
					"applicationContext is null. You must call SayanCharge.initialize(Context, int) before using this library.");
		if (prefs == null)
			prefs = SayanCharge.appContext.getSharedPreferences(
					SayanCharge.appContext.getPackageName() + ".sayan.library.storage", Context.MODE_PRIVATE);
	}
}
