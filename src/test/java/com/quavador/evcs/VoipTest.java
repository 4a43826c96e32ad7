/*
 * Runs VoIP calls against the SIP server held by Host.standIns() and checks their effects in three
 * places: the server's event log, the call sessions the in-call screen last received, and
 * AudioManager. confirmedCall is the common start: it registers a phone, taps a service on the
 * home screen, and waits for InCallActivity and for the first call to reach state 5. After that,
 * Constant._userStatus._VoipNo holds the number that server events name. Each control is found by
 * the action tag on its view, pressed and pumped, and its effect is awaited rather than checked at
 * once.
 */
package com.quavador.evcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.quavador.anzuo.util.Constant;
import com.quavador.anzuo.util.voipAccount;
import com.quavador.api.ISipService;
import com.quavador.api.SipCallSession;
import com.quavador.service.SipService;
import com.quavador.ui.PickupSipUri;
import com.quavador.ui.incall.IOnCallActionTrigger;
import com.quavador.ui.incall.InCallMediaControl;
import com.quavador.ui.incall.locker.ScreenLocker;
import com.quavador.standin.SipServer;
import com.quavador.ui.SipHome;
import com.quavador.ui.incall.InCallActivity;
import com.quavador.ui.incall.InCallControls;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** VoIP calls through the SIP stand-in, and the in-call controls. */
@RunWith(HostRunner.class)
public class VoipTest {
	static SipServer sip() {
		return Host.standIns().sip;
	}

	/**
	 * Prefix match over every event logged so far, so an event from earlier in the same test also
	 * counts; for example, "BYE " + voipNo is true after any hang-up of that number.
	 */
	static boolean event(String text) {
		for (String e : sip().events) {
			if (e.startsWith(text)) {
				return true;
			}
		}
		return false;
	}

	/** The calls that the in-call screen knows, as the SIP service last reported them. */
	static SipCallSession[] calls(InCallActivity inCall) {
		try {
			// callsInfo is private, so it is read by reflection; a null array becomes an empty one
			// so callers can take its length.
			Field f = InCallActivity.class.getDeclaredField("callsInfo");
			f.setAccessible(true);
			SipCallSession[] calls = (SipCallSession[]) f.get(inCall);
			return calls == null ? new SipCallSession[0] : calls;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static SipCallSession call(InCallActivity inCall) {
		// The first call reported, or null before any report.
		return calls(inCall).length == 0 ? null : calls(inCall)[0];
	}

	/** A VoIP call to a service, up to its confirmed state on the in-call screen. */
	static InCallActivity confirmedCall(String phone, String accessCode) throws Exception {
		Host.registered(phone, 0);
		SipHome home = CallTest.home();
		CallTest.tap(home, accessCode);
		Host.waitFor("the VoIP in-call screen", () -> Host.top() instanceof InCallActivity);
		InCallActivity inCall = (InCallActivity) Host.top();
		// The label calls state 5 confirmed; stateOf gives -1 until a call is reported, so the
		// wait keeps polling.
		Host.waitFor("the confirmed call", () -> stateOf(inCall) == 5);
		return inCall;
	}

	static int stateOf(InCallActivity inCall) {
		SipCallSession c = call(inCall);
		return c == null ? -1 : c.getCallState();
	}

	/** Presses the in-call control for this action. */
	static void press(InCallActivity inCall, int action) throws Exception {
		// The tagged view may not exist yet right after a state change, so the wait finds it
		// before the click.
		InCallControls controls = (InCallControls) inCall.findViewById(R.id.inCallControls);
		Host.waitFor("control " + action, () -> find(controls, action) != null);
		find(controls, action).performClick();
		Host.pump();
	}

	/**
	 * Depth-first search for the first view whose tag equals the action as an Integer; a matching
	 * view is returned without searching inside it.
	 */
	static View find(ViewGroup group, int action) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			View found = Integer.valueOf(action).equals(v.getTag()) ? v
					: v instanceof ViewGroup ? find((ViewGroup) v, action) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Depth-first search for the first view of the given type, the root included.
	 */
	static View find(View root, Class<?> type) {
		if (type.isInstance(root)) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Clicks the first visible button under root that shows this text. */
	static boolean click(View root, String text) {
		// isShown requires the view and all its ancestors to be visible; the result is
		// performClick's, which is true when a click listener ran.
		if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString())
				&& root.isShown()) {
			return root.performClick();
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				if (click(((ViewGroup) root).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	static AudioManager audio() {
		return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.AUDIO_SERVICE);
	}

	@Test
	public void inCallControlsChangeTheCallAtTheSipServer() throws Exception {
		InCallActivity inCall = confirmedCall("13900000021", "4008001003");
		// Read once the call is confirmed; the server events below are matched against this
		// number.
		String voipNo = Constant._userStatus._VoipNo;
		// ZRTP: the service offers it, the SAS is shown with the first call and can be trusted, then revoked
		Host.waitFor("the SAS dialog", () -> HomeTest.offer("ZRTP supported by remote party") != null
				&& shadowOf(HomeTest.offer("ZRTP supported by remote party")).getMessage().toString().endsWith(call(inCall).sas));
		press(inCall, IOnCallActionTrigger.ZRTP_TRUST);
		Host.waitFor("the SAS trusted", () -> call(inCall).sasVerified);
		press(inCall, IOnCallActionTrigger.ZRTP_REVOKE);
		Host.waitFor("the SAS revoked", () -> !call(inCall).sasVerified);
		// hold and resume by re-INVITE
		press(inCall, IOnCallActionTrigger.TOGGLE_HOLD);
		// Each wait checks both the server event and the local session flag, so a change seen on
		// only one side does not pass.
		Host.waitFor("the hold", () -> event("HOLD " + voipNo) && call(inCall).isLocalHeld());
		press(inCall, IOnCallActionTrigger.TOGGLE_HOLD);
		Host.waitFor("the resume", () -> event("RESUME " + voipNo) && !call(inCall).isLocalHeld());
		// video on, by re-INVITE with a video stream
		press(inCall, IOnCallActionTrigger.START_VIDEO);
		// Video is switched on by a re-INVITE, which the server logs as RESUME with VIDEO after
		// the number.
		Host.waitFor("the video", () -> event("RESUME " + voipNo + " VIDEO") && call(inCall).mediaHasVideo());
		// DTMF from the dial pad
		press(inCall, IOnCallActionTrigger.DTMF_DISPLAY);
		// The dial pad opens as a dialog, and its "5" button sends the digit.
		assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "5"));
		Host.waitFor("the DTMF digit", () -> event("DTMF 5"));
		// audio routing through AudioManager, and recording on the call
		press(inCall, IOnCallActionTrigger.MUTE_ON);
		press(inCall, IOnCallActionTrigger.BLUETOOTH_ON);
		press(inCall, IOnCallActionTrigger.SPEAKER_OFF);
		// MUTE_OFF appearing shows that the controls noticed the mute; the wait covers
		// AudioManager and the view together.
		Host.waitFor("the media state", () -> audio().isMicrophoneMute() && audio().isBluetoothScoOn()
				&& find((InCallControls) inCall.findViewById(R.id.inCallControls), IOnCallActionTrigger.MUTE_OFF) != null);
		assertFalse(audio().isSpeakerphoneOn());
		press(inCall, IOnCallActionTrigger.START_RECORDING);
		Host.waitFor("the recording", () -> call(inCall).isRecording());
		// the call's changes leave the speaker as the user set it
		assertFalse(audio().isSpeakerphoneOn());
		int volume = audio().getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		// Volume up on the in-call screen raises the voice-call stream by one step.
		inCall.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(volume + 1, audio().getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		// call info, and the media controls' screen
		press(inCall, IOnCallActionTrigger.DETAILED_DISPLAY);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		press(inCall, IOnCallActionTrigger.MEDIA_SETTINGS);
		assertTrue(Host.top() instanceof InCallMediaControl);
	}

	/** Enters a number on PickupSipUri, which the in-call screen opened, and confirms it. */
	static void pickUp(String number) throws Exception {
		PickupSipUri pickup = (PickupSipUri) Host.top();
		((EditText) find(pickup.getWindow().getDecorView(), EditText.class)).setText(number);
		assertTrue(click(pickup.getWindow().getDecorView(), pickup.getString(R.string.ok)));
		Host.pump();
	}

	@Test
	public void addedCallIsMergedAndTheLastOneTransferred() throws Exception {
		InCallActivity inCall = confirmedCall("13900000022", "4008001001");
		String voipNo = Constant._userStatus._VoipNo;
		// Adds a second call through PickupSipUri and waits until both sessions are ongoing.
		press(inCall, IOnCallActionTrigger.ADD_CALL);
		pickUp("84008001002");
		Host.waitFor("the second call", () -> calls(inCall).length == 2 && calls(inCall)[0].isOngoing()
				&& calls(inCall)[1].isOngoing());
		press(inCall, IOnCallActionTrigger.TRANSFER_CALL);
		// Item 0 of the transfer choices merges: the first leg is sent a REFER with a Replaces
		// header toward the second call.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.waitFor("the merge", () -> event("REFER " + voipNo + " <sip:84008001002@127.0.0.1?Replaces="));
		// After the merge, the first leg ends with BYE while the screen stays, now showing the
		// call to the second number.
		Host.waitFor("the merged leg ended", () -> event("BYE " + voipNo) && inCall.isDestroyed() == false
				&& call(inCall) != null && call(inCall).getRemoteContact().contains("84008001002"));
		press(inCall, IOnCallActionTrigger.XFER_CALL);
		pickUp("84008001003");
		// The later transfer sends REFER with the plain URI, with no Replaces header.
		Host.waitFor("the transfer", () -> event("REFER " + voipNo + " <sip:84008001003@127.0.0.1>"));
	}

	@Test
	public void screenLockerHangsUpAndIncomingCallsAreDeclinedOrTaken() throws Exception {
		InCallActivity inCall = confirmedCall("13900000023", "4008001002");
		String voipNo = Constant._userStatus._VoipNo;
		// The speaker is turned off and the first call held before the operator calls, so the
		// incoming call arrives beside a held one.
		press(inCall, IOnCallActionTrigger.SPEAKER_OFF);
		press(inCall, IOnCallActionTrigger.TOGGLE_HOLD);
		Host.waitFor("the hold", () -> call(inCall).isLocalHeld());
		// the operator calls: busy, then again: taken
		sip().callUser(voipNo);
		Host.waitFor("the incoming call", () -> find((InCallControls) inCall.findViewById(R.id.inCallControls),
				IOnCallActionTrigger.DECLINE_CALL) != null);
		press(inCall, IOnCallActionTrigger.DECLINE_CALL);
		// Declining answers the operator with 486, which the server logs.
		Host.waitFor("busy at the operator", () -> event("DECLINED 486"));
		sip().callUser(voipNo);
		Host.waitFor("the incoming call", () -> find((InCallControls) inCall.findViewById(R.id.inCallControls),
				IOnCallActionTrigger.TAKE_CALL) != null);
		press(inCall, IOnCallActionTrigger.TAKE_CALL);
		Host.waitFor("the answer at the operator", () -> event("ANSWERED"));
		Host.waitFor("the taken call on the screen", () -> Arrays.stream(calls(inCall))
				.anyMatch(c -> c.isIncoming() && c.isOngoing()));
		// no proximity sensor here: off the speaker, the locker covers the screen a while after the
		// last touch, and its hang-up ends the call
		ScreenLocker locker = (ScreenLocker) inCall.findViewById(R.id.lockerOverlay);
		// Eleven idle seconds let the locker's delay after the last touch pass.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(View.VISIBLE, locker.getVisibility());
		// The locker's own end button hangs up.
		assertTrue(click(locker, inCall.getString(R.string.end)));
		Host.waitFor("the hang-up", () -> event("BYE " + voipNo));
	}

	@Test
	public void wrongPasswordIsRefusedAndNoAccountPlacesNoCall() throws Exception {
		Host.registered("13900000024", 0);
		SipHome home = CallTest.home();
		// The server knows 7999 with the password "right"; saving the account with "wrong" makes
		// the registration fail and leaves no binding.
		sip().addAccount("7999", "right");
		voipAccount.saveAccount(home, "7999", "wrong", "127.0.0.1", "5060");
		Host.waitFor("the refusal", () -> event("FORBIDDEN 7999"));
		assertFalse(sip().bindings.containsKey("7999"));
		// Binds SipService directly and calls it through its AIDL interface.
		ISipService service = ISipService.Stub.asInterface(Host.service(SipService.class).onBind(null));
		// Snapshot of the event count: the makeCall with account id 999 must log nothing new and
		// leave no call.
		int invites = sip().events.size();
		service.makeCall("84008001001", 999);
		Host.pump();
		assertEquals(0, service.getCalls().length);
		assertEquals(invites, sip().events.size());
	}

	@Test
	public void voipCallRegistersPlacesTheServiceNumberAndHangsUp() throws Exception {
		InCallActivity inCall = confirmedCall("13900000020", "4008001001");
		String voipNo = Constant._userStatus._VoipNo;
		// An INVITE comes before any confirmed call, so this needs no wait.
		assertTrue(event("INVITE 84008001001 from " + voipNo));
		Host.waitFor("the registration", () -> sip().bindings.containsKey(voipNo));
		assertEquals(View.VISIBLE, inCall.findViewById(R.id.elapsedTime).getVisibility());

		inCall.findViewById(R.id.endButton).performClick();
		Host.waitFor("BYE at the SIP server", () -> event("BYE " + voipNo));
		// The unregister and the closing of the screen follow the hang-up, so these waits are
		// given a limit of 15000.
		Host.waitFor("the account removed", () -> !sip().bindings.containsKey(voipNo), 15000);
		Host.waitFor("the in-call screen closed", () -> inCall.isDestroyed(), 15000);
	}
}
