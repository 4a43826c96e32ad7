/*
 * Gates console and verbose log output behind the DEBUG flag; each method prints only while it is
 * true, and the one-argument Log uses the tag "KAPP".
 */
package com.quavador.anzuo.util;

import android.util.Log;

/**
 * 作用:用于调试时使用打印输出等
 */
public class Debug {

	private static final String TAG = "KAPP";

	private static boolean DEBUG = true;

	public static void print(Object object) {
		if (DEBUG) {
			System.out.println(object + "");
		}
	}

	public static void Log(String TAG, String MSG) {
		if (DEBUG) {
			Log.v(TAG, MSG);
		}
	}

	public static void Log(String MSG) {
		if (DEBUG) {
			Log.v(TAG, MSG);
		}
	}
}
