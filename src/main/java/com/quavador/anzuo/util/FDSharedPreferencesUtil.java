package com.quavador.anzuo.util;

import android.content.Context;

/** Plain key/value settings, one SharedPreferences file per name. */
public class FDSharedPreferencesUtil {

	/** Returns "" for a key that was never saved. */
	public static String get(Context context, String name, String key) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void save(Context context, String name, String key, String value) {
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
