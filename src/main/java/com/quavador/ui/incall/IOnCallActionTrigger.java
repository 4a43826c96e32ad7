/*
 * Defines the numeric codes for in-call actions, 1 to 23, and the two callbacks that carry them:
 * onTrigger passes an action code with the call it applies to, and onDisplayVideo asks to show or
 * hide video.
 */
package com.quavador.ui.incall;

import com.quavador.api.SipCallSession;

/** The in-call actions, with the numbers that InCallActivity.onTrigger switches on. */
public interface IOnCallActionTrigger {
	int TERMINATE_CALL = 1;
	int TAKE_CALL = 2;
	int DECLINE_CALL = 3;
	int DONT_TAKE_CALL = 4;
	int MUTE_ON = 5;
	int MUTE_OFF = 6;
	int BLUETOOTH_ON = 7;
	int BLUETOOTH_OFF = 8;
	int SPEAKER_ON = 9;
	int SPEAKER_OFF = 10;
	int DETAILED_DISPLAY = 11;
	int TOGGLE_HOLD = 12;
	int MEDIA_SETTINGS = 13;
	int ADD_CALL = 14;
	int XFER_CALL = 15;
	int TRANSFER_CALL = 16;
	int START_RECORDING = 17;
	int STOP_RECORDING = 18;
	int DTMF_DISPLAY = 19;
	int START_VIDEO = 20;
	int STOP_VIDEO = 21;
	int ZRTP_TRUST = 22;
	int ZRTP_REVOKE = 23;

	void onTrigger(int whichAction, SipCallSession call);

	void onDisplayVideo(boolean show);
}
