/*
 * Drives the app on the host runner through telephone-mode service calls against the CallServer
 * that Host.standIns() returns. Helpers open the home screen, tap a service cell by its access
 * code and reach the in-call screen. Others read back the sessions the server holds and the frames
 * the app sent it. The tests cover dialing and ending a call, the server's refusal statuses, a
 * second call while a left session lingers, a service number dialled from the background, and a
 * dropped connection that either reconnects or resets. Several tests change shared static timeouts
 * and set them back at the end.
 */
package com.quavador.evcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.TableRow;

import com.quavador.anzuo.util.Constant;
import com.quavador.api.IDialService;
import com.quavador.service.DialService;
import com.quavador.standin.CallServer;
import com.quavador.ui.ServiceComponent;
import com.quavador.ui.SipHome;
import com.quavador.ui.paramButton;
import com.quavador.ui.incall.InCallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The telephone-mode service call, its end, pickup and reconnects. */
@RunWith(HostRunner.class)
public class CallTest {
	static SipHome home() throws Exception {
		SipHome home = Host.start(SipHome.class);
		ServiceComponent grid = (ServiceComponent) home.findViewById(R.id.service_component);
		// The wait covers children with a nonzero height, because tap finds a cell by its position
		// on screen.
		Host.waitFor("the service grid laid out", () -> grid.getChildCount() > 0 && grid.getChildAt(0).getHeight() > 0);
		return home;
	}

	/** Taps the service with this access code on the home grid, where the screen shows it. */
	static void tap(SipHome home, String accessCode) throws Exception {
		// Only the grid's first row is searched, so the access code must be in it.
		TableRow row = (TableRow) ((ServiceComponent) home.findViewById(R.id.service_component)).getChildAt(0);
		for (int i = 0; i < row.getChildCount(); i++) {
			paramButton cell = (paramButton) row.getChildAt(i);
			if (cell.getAccessCode().equals(accessCode)) {
				int[] at = new int[2];
				cell.getLocationInWindow(at);
				// The cell's centre in window coordinates; dispatching DOWN then UP at the decor
				// view routes the touch to whatever the screen shows at that point.
				float x = at[0] + cell.getWidth() / 2f, y = at[1] + cell.getHeight() / 2f;
				for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
					home.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
				}
			}
		}
		Host.pump();
	}

	/** A telephone-mode call to the first service, up to the in-call screen. */
	static InCallActivity inCall(String phone) throws Exception {
		Host.registered(phone, 1);
		tap(home(), "4008001001");
		Host.waitFor("the in-call screen", () -> Host.top() instanceof InCallActivity);
		// Reaching the in-call screen is not enough; the helper also waits for the app to send its
		// CALLINGNOTIFYREG frame.
		Host.waitFor("CALLINGNOTIFYREG", () -> received(CALLINGNOTIFYREG) != null);
		return (InCallActivity) Host.top();
	}

	/**
	 * Frame type numbers as the app writes them at the start of each frame; received matches
	 * frames on them.
	 */
	static final int RECONNENT = 1, CALLSTART = 3, MESSAGE = 7, MESSAGERES = 8, CALLINGNOTIFYREG = 10;

	static CallServer.Session session(String phone) {
		for (CallServer.Session s : Host.standIns().call.sessions.values()) {
			if (s.phone.equals(phone)) {
				return s;
			}
		}
		return null;
	}

	/** The last frame of this type that the app sent ("type status json"), or null. */
	static String received(int type) {
		String last = null;
		for (String frame : Host.standIns().call.received) {
			// Matching the number followed by a space keeps type 1 from matching frames of type
			// 10.
			if (frame.startsWith(type + " ")) {
				last = frame;
			}
		}
		return last;
	}

	static boolean isServicePhone(IDialService dial, String number) {
		try {
			return dial.isServicePhone(number, "");
		} catch (Exception e) {
			// The checked exception is wrapped so the call can sit inside a waitFor lambda.
			throw new IllegalStateException(e);
		}
	}

	static boolean toast(int text) {
		// The toast text comes from the top SipHome; with no SipHome on top, it checks for an
		// empty toast.
		return ShadowToast.showedToast(Host.top(SipHome.class) == null ? "" : Host.top(SipHome.class).getString(text));
	}

	@Test
	public void telephoneCallDialsPingsAndEnds() throws Exception {
		// Shortens the shared timer so a ping comes within the wait; the last line sets it back to
		// 10000.
		Constant._TimerSpace = 100;
		// Clears frames from earlier tests, so received sees only this call's frames.
		Host.standIns().call.received.clear();
		LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With GPS enabled, the call registers location listeners; they are checked here and again
		// after the call ends.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		InCallActivity inCall = inCall("13800000010");
		assertFalse(shadowOf(location).getLocationUpdateListeners().isEmpty());
		// The first external intent must be the CALL to the access code.
		Intent dial = Host.external.get(0).intent;
		assertEquals("android.intent.action.CALL", dial.getAction());
		assertEquals("tel:4008001001", dial.getDataString());
		TelephonyManager phone = (TelephonyManager) inCall.getSystemService(Context.TELEPHONY_SERVICE);
		assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, phone.getCallState());
		CallServer.Session s = session("13800000010");
		// The session the server created must be the one the app records as current.
		assertEquals(s.id, Constant._userStatus._SessionID);
		assertTrue(received(CALLSTART).contains("\"AccessCode\":\"4008001001\""));
		// received(0) looks for a type-0 frame, the ping.
		Host.waitFor("a ping", () -> received(0) != null);

		inCall.findViewById(R.id.endButton).performClick();
		Host.waitFor("CALLENDRES", () -> toast(R.string.end_call));
		// Ending the call returns the phone to idle, removes the server session, destroys the
		// in-call screen and stops the location listeners.
		assertEquals(TelephonyManager.CALL_STATE_IDLE, phone.getCallState());
		assertNull(Host.standIns().call.sessions.get(s.id));
		assertTrue(inCall.isDestroyed());
		Host.waitFor("the location updates stopped", () -> shadowOf(location).getLocationUpdateListeners().isEmpty());
		Constant._TimerSpace = 10000;
	}

	@Test
	public void callStartRefusalsAreShownAndStopTheSession() throws Exception {
		String user = Host.registered("13800000011", 1);
		SipHome home = home();
		// Binds the dial service directly, so a session can be driven without the UI.
		IDialService dial = IDialService.Stub.asInterface(Host.service(DialService.class).onBind(null));
		// 9: an access code that the call server does not serve
		dial.setCurAccessCode("4000000000", "8");
		dial.AsyncExecServiceSocket();
		Host.waitFor("status 9", () -> toast(R.string.Login_failed_send));
		// 4: an app version older than the server takes
		Host.standIns().call.minVersion = "2.0";
		tap(home, "4008001001");
		Host.waitFor("status 4", () -> toast(R.string.Login_failed_version));
		// Restores the minimum version, so the next tap fails only on the unknown user.
		Host.standIns().call.minVersion = "1.0";
		// 3: a user that the web server does not know
		Host.standIns().web.users.remove(user);
		tap(home, "4008001001");
		Host.waitFor("status 3", () -> toast(R.string.Login_failed_registration));
		// After the three refusals, no session exists and the socket service has stopped.
		assertNull(session("13800000011"));
		assertTrue(!dial.SocketServiceIsRunning());
	}

	@Test
	public void callFromAPhoneInASessionIsRefusedUntilTheLeftSessionEnds() throws Exception {
		// A 500 ms server timeout lets the left session end within the test; the value is set back
		// to 30000 at the end.
		Host.standIns().call.sessionTimeoutMillis = 500;
		inCall("13800000012");
		// the in-call screen is left without CALLEND; the next tap drops the session's connection
		Host.top().onBackPressed();
		Host.pump();
		SipHome home = Host.top(SipHome.class);
		tap(home, "4008001002");
		// While the old session may still reconnect, the server refuses the call with status 2 and
		// the app shows the telephone-call toast.
		Host.waitFor("status 2 while the session may reconnect", () -> toast(R.string.telephone_call_state));
		Host.waitFor("the left session ended", () -> session("13800000012") == null);
		// Once the server has ended the old session, the same tap starts a new one.
		tap(home, "4008001002");
		Host.waitFor("a new session", () -> session("13800000012") != null);
		Host.standIns().call.sessionTimeoutMillis = 30000;
	}

	@Test
	public void dialledServiceNumberInTheBackgroundStartsTheSession() throws Exception {
		Host.registered("13800000013", 1);
		// asked before its socket service is bound, the dial service runs no session
		DialService early = Robolectric.buildService(DialService.class).create().get();
		assertFalse(IDialService.Stub.asInterface(early.onBind(null)).SocketServiceIsRunning());
		early.onDestroy();
		home();
		IDialService dial = IDialService.Stub.asInterface(Host.service(DialService.class).onBind(null));
		// isServicePhone becomes true only once the service list has loaded.
		Host.waitFor("the service list", () -> isServicePhone(dial, "4008001003"));
		Host.background();
		Intent outgoing = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
		outgoing.putExtra(Intent.EXTRA_PHONE_NUMBER, "4008001003");
		// A service number dialled outside the app opens the in-call screen and starts a session
		// with that access code.
		Host.top().sendBroadcast(outgoing);
		Host.waitFor("the in-call screen", () -> Host.top() instanceof InCallActivity);
		assertEquals("4008001003", session("13800000013").accessCode);
		// No external CALL intent is made: the number was already dialled elsewhere.
		assertTrue(Host.external.isEmpty());
	}

	@Test
	public void lostConnectionReconnectsToTheSessionOrResetsTheCall() throws Exception {
		Constant._TimerSpace = 100;
		inCall("13800000014");
		CallServer.Session s = session("13800000014");
		// A drop with false leads to a reconnect with the same session id; the drop with true
		// later leads to a reset.
		Host.standIns().call.drop(s.id, false);
		Host.waitFor("RECONNENT", () -> received(RECONNENT) != null && received(RECONNENT).contains(s.id));
		Host.waitFor("the session back", () -> s.isConnected());
		assertTrue(Constant._userStatus._CallStatus);

		Host.standIns().call.drop(s.id, true);
		Host.waitFor("the reset", () -> toast(R.string.reconnection_failed));
		// The reset sets the session id back to "0" and clears the call status.
		assertEquals("0", Constant._userStatus._SessionID);
		assertTrue(!Constant._userStatus._CallStatus);
		Constant._TimerSpace = 10000;
	}
}
