/*
 * Maps a call session's numeric state to its display text.
 */
package com.quavador.utils;

import android.content.Context;

import com.quavador.api.SipCallSession;
import com.quavador.evcs.R;

public class CallsUtils {
	private static final int[] STATE_TEXT = { R.string.call_state_null, R.string.call_state_calling,
			R.string.call_state_incoming, R.string.call_state_early, R.string.call_state_connecting,
			R.string.call_state_confirmed, R.string.call_state_disconnected };

	public static String getStringCallState(SipCallSession session, Context context) {
		int state = session.getCallState();
		// The state indexes STATE_TEXT, so 5 gives the confirmed text, and any state outside 0 to
		// 6 gives an empty string.
		return state >= 0 && state < STATE_TEXT.length ? context.getString(STATE_TEXT[state]) : "";
	}
}
