/*
 * Writes one integer setting through a new PreferencesProviderWrapper built for each call.
 */
package com.quavador.api;

import android.content.Context;

import com.quavador.utils.PreferencesProviderWrapper;

public class SipConfigManager {
	public static void setPreferenceIntegerValue(Context context, String key, int value) {
		new PreferencesProviderWrapper(context).setPreferenceIntegerValue(key, value);
	}
}
