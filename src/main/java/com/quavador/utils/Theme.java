package com.quavador.utils;

import android.content.Context;

/** The in-call theme: the app ships its default one only. */
public class Theme {
	private Theme() {
	}

	public static Theme getCurrentTheme(Context context) {
		return new Theme();
	}
}
