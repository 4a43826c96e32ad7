/* Stand-in for the com.jialin.chat library (see ChatMessage). */
package com.jialin.chat;

import android.content.Context;

/** One entry of the tool box's function row: a name and its icon. */
public class Option {
	final String name;
	final int iconId;

	public Option(Context context, String name, int iconId) {
		this.name = name;
		this.iconId = iconId;
	}
}
