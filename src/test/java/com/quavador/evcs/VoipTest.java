package com.quavador.evcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.quavador.api.SipCallSession;
import com.quavador.standin.SipServer;
import com.quavador.ui.SipHome;
import com.quavador.ui.incall.InCallActivity;
import com.quavador.ui.incall.InCallControls;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 17 and 18: VoIP calls through the SIP stand-in, and the in-call controls. */
@RunWith(HostRunner.class)
public class VoipTest {
	static SipServer sip() {
		return Host.standIns().sip;
	}

	static boolean event(String text) {
		for (String e : sip().events) {
			if (e.startsWith(text)) {
				return true;
			}
		}
		return false;
	}

	/** The in-call screen's main call, as the SIP service last reported it. */
	static SipCallSession call(InCallActivity inCall) throws Exception {
		Field f = InCallActivity.class.getDeclaredField("callsInfo");
		f.setAccessible(true);
		SipCallSession[] calls = (SipCallSession[]) f.get(inCall);
		return calls == null || calls.length == 0 ? null : calls[0];
	}

	/** A VoIP call to a service, up to its confirmed state on the in-call screen. */
	static InCallActivity confirmedCall(String phone, String accessCode) throws Exception {
		Host.registered(phone, 0);
		SipHome home = CallTest.home();
		CallTest.tap(home, accessCode);
		Host.waitFor("the VoIP in-call screen", () -> Host.top() instanceof InCallActivity);
		InCallActivity inCall = (InCallActivity) Host.top();
		Host.waitFor("the confirmed call", () -> stateOf(inCall) == 5);
		return inCall;
	}

	static int stateOf(InCallActivity inCall) {
		try {
			SipCallSession c = call(inCall);
			return c == null ? -1 : c.getCallState();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Presses the in-call control for this action. */
	static void press(InCallActivity inCall, int action) throws Exception {
		View button = find((InCallControls) inCall.findViewById(R.id.inCallControls), action);
		button.performClick();
		Host.pump();
	}

	static View find(ViewGroup group, int action) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (Integer.valueOf(action).equals(v.getTag())) {
				return v;
			}
			if (v instanceof ViewGroup && find((ViewGroup) v, action) != null) {
				return find((ViewGroup) v, action);
			}
		}
		return null;
	}

	@Test
	public void voipCallRegistersPlacesTheServiceNumberAndHangsUp() throws Exception {
		InCallActivity inCall = confirmedCall("13900000020", "4008001001");
		String voipNo = com.quavador.anzuo.util.Constant._userStatus._VoipNo;
		assertTrue(event("INVITE 84008001001 from " + voipNo));
		Host.waitFor("the registration", () -> sip().bindings.containsKey(voipNo));
		assertEquals(View.VISIBLE, inCall.findViewById(R.id.elapsedTime).getVisibility());

		inCall.findViewById(R.id.endButton).performClick();
		Host.waitFor("BYE at the SIP server", () -> event("BYE " + voipNo));
		Host.waitFor("the account removed", () -> !sip().bindings.containsKey(voipNo), 15000);
		Host.waitFor("the in-call screen closed", () -> inCall.isDestroyed(), 15000);
	}
}
