package com.quavador.api;

import android.os.Bundle;
import com.quavador.api.MediaState;
import com.quavador.api.SipCallSession;

interface ISipService {
	void makeCallWithOptions(String callee, int accountId, in Bundle options);
	void makeCall(String callee, int accountId);
	SipCallSession[] getCalls();
	int answer(int callId, int status);
	int hangup(int callId, int status);
	int hold(int callId);
	int reinvite(int callId, boolean unhold);
	int xfer(int callId, String callee);
	int xferReplace(int callId, int otherCallId, int options);
	int sendDtmf(int callId, int keyCode);
	void setMicrophoneMute(boolean on);
	void setSpeakerphoneOn(boolean on);
	void setBluetoothOn(boolean on);
	MediaState getCurrentMediaState();
	String showCallInfosDialog(int callId);
	String getLocalNatType();
	void startRecording(int callId, int way);
	void stopRecording(int callId);
	void updateCallOptions(int callId, in Bundle options);
	void zrtpSASVerified(int callId);
	void zrtpSASRevoke(int callId);
	void adjustVolume(in SipCallSession callInfo, int direction, int flags);
}
