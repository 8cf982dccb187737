/*
 * Wraps one private SharedPreferences file named "airAD" behind a lazily created singleton, with
 * string and int getters and setters.
 */
package com.mt.airad;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's SharedPreferences. A key never stored reads as "" or 0.
 */
class AdStorage {

	private SharedPreferences preferences;

	/**
	 * Harness sets this back to null by reflection before each test, so the next getInstance uses
	 * that test's context.
	 */
	private static AdStorage instance = null;

	/**
	 * The first caller's context is kept for the process lifetime. Not synchronized.
	 */
	protected static AdStorage getInstance(Context context) {
		if (instance == null) {
			instance = new AdStorage(context);
		}
		return instance;
	}

	private AdStorage(Context context) {
		preferences = context.getSharedPreferences("airAD", Context.MODE_PRIVATE);
	}

	protected String get(String key) {
		return preferences.getString(key, "");
	}

	protected void put(String key, String value) {
		// commit() writes to disk before it returns, so each put blocks the caller until the write
		// is done.
		preferences.edit().putString(key, value).commit();
	}

	protected int getInt(String key) {
		return preferences.getInt(key, 0);
	}

	protected void putInt(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}
}
