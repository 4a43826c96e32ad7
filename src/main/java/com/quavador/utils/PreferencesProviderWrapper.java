/*
 * Reads and writes typed values by key in the app's default shared preferences; a missing key
 * reads as false, 0 or 0L.
 */
package com.quavador.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The SIP side's settings: has_been_quit, prevent_screen_rotation, auto_detect_speaker, log_level. */
public class PreferencesProviderWrapper {
	private final SharedPreferences prefs;

	public PreferencesProviderWrapper(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean getPreferenceBooleanValue(String key) {
		return prefs.getBoolean(key, false);
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		// commit writes to storage synchronously before it returns.
		prefs.edit().putBoolean(key, value).commit();
	}

	public int getPreferenceIntegerValue(String key) {
		return prefs.getInt(key, 0);
	}

	public void setPreferenceIntegerValue(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	/**
	 * These are package-private, so only classes in this package, such as NightlyUpdater, read or
	 * write long values.
	 */
	long getPreferenceLongValue(String key) {
		return prefs.getLong(key, 0);
	}

	void setPreferenceLongValue(String key, long value) {
		prefs.edit().putLong(key, value).commit();
	}
}
