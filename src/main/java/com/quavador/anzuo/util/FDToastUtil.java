/*
 * Shows a short toast with the given text in the given context.
 */
package com.quavador.anzuo.util;

import android.content.Context;
import android.widget.Toast;

public class FDToastUtil {
	public static void show(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
