/*
 * Drives phone registration in RegistActivity against the web server from Host.standIns: a code
 * delivered by SMS, a code given by a ringing call, refusals by the activity and by the server,
 * and the country code picked from a list. Each test starts from regist(), which gives the device
 * a server user without a phone and waits until the home screen hands over to RegistActivity. The
 * helpers type, click and toast wrap view access, and click pumps after every click. Server
 * settings such as checkType and codeLifetimeMillis are changed inside try/finally blocks, because
 * the web server object lives for the whole run and later tests rely on the default values.
 */
package com.quavador.evcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavador.anzuo.util.FDSharedPreferencesUtil;
import com.quavador.standin.WebServer;
import com.quavador.ui.SipHome;
import com.quavador.ui.registlogin.RegistActivity;
import com.quavador.ui.registlogin.SltMccActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Phone registration by SMS or by a ringing call, its refusals, the country code. */
@RunWith(HostRunner.class)
public class RegistTest {
	/** A device that the web server knows but whose phone is not registered yet. */
	static RegistActivity regist() throws Exception {
		WebServer.User user = new WebServer.User();
		// Ids start at 3000 to keep them apart from the 2000 range that Host.registered uses; the
		// offset plus the user count gives each new user a fresh id.
		String id = String.valueOf(3000 + Host.standIns().web.users.size());
		Host.standIns().web.users.put(id, user);
		FDSharedPreferencesUtil.save(RuntimeEnvironment.getApplication(), "anzuo", "UserID", id);
		// The SIM country is set before the start, and the first test expects the default code
		// shown to be "+86".
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setSimCountryIso("cn");
		Host.start(SipHome.class);
		Host.waitFor("the phone registration", () -> Host.top() instanceof RegistActivity);
		return (RegistActivity) Host.top();
	}

	static void type(RegistActivity r, int field, String text) {
		((EditText) r.findViewById(field)).setText(text);
	}

	static void click(RegistActivity r, int view) throws Exception {
		r.findViewById(view).performClick();
		// Pumping lets toasts, started activities and finished activities settle before the caller
		// asserts.
		Host.pump();
	}

	static boolean toast(RegistActivity r, int text) {
		// Compares against the text of the string resource, so it is true if any toast with that
		// text has been shown.
		return ShadowToast.showedToast(r.getString(text));
	}

	/** A GSM SMS-DELIVER PDU from 10690000 whose UCS-2 text is the given one. */
	static byte[] smsPdu(String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// UTF-16BE gives two bytes per character, which is the UCS-2 encoding the PDU declares.
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		byte[] head = { 0x00, 0x04, 0x08, (byte) 0x81, 0x01, (byte) 0x96, 0x00, 0x00, 0x00, 0x08, 0x62, 0x21, 0x71, 0x21, 0x43, 0x00,
				0x00, (byte) body.length };
		pdu.write(head, 0, head.length);
		pdu.write(body, 0, body.length);
		return pdu.toByteArray();
	}

	@Test
	public void codeBySmsIsFilledInAndRegistersThePhone() throws Exception {
		RegistActivity r = regist();
		assertEquals("+86", ((TextView) r.findViewById(R.id.regist_mcc)).getText().toString());
		type(r, R.id.regist_tell_num, "13600000040");
		click(r, R.id.regist_get_code);
		Host.waitFor("the code sent", () -> toast(r, R.string.VerificationCodeSentSuccessfully));
		Host.waitFor("the countdown", () -> ((TextView) r.findViewById(R.id.regist_get_code)).getText().toString()
				.endsWith(r.getString(R.string.TryAgainLater)));
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// The PDU is built from lastDelivery, the exact text the server sent, so the activity has
		// to pull the code out of it.
		sms.putExtra("pdus", new Object[] { smsPdu(Host.standIns().web.lastDelivery) });
		r.sendBroadcast(sms);
		Host.pump();
		String code = ((EditText) r.findViewById(R.id.regist_auth_code)).getText().toString();
		// The code is six characters long, the same length that code() takes from the end of the
		// message.
		assertEquals(6, code.length());
		click(r, R.id.regist_regist);
		Host.waitFor("the registration", () -> r.isDestroyed());
		assertEquals("yes", FDSharedPreferencesUtil.get(r, "anzuo", "regist"));
		assertEquals("13600000040", FDSharedPreferencesUtil.get(r, "anzuo", "Phone"));
	}

	@Test
	public void codeByARingingCallRegistersByItself() throws Exception {
		RegistActivity r = regist();
		// In mode 2 the server answers with a call rather than an SMS, and the finally block
		// restores mode 1 for the other tests.
		Host.standIns().web.checkType = 2;
		try {
			type(r, R.id.regist_tell_num, "13600000041");
			click(r, R.id.regist_get_code);
			Host.waitFor("the code sent", () -> toast(r, R.string.VerificationCodeSentSuccessfully));
			Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			ringing.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
			// the network gives the caller in international form
			ringing.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+86" + WebServer.CALL_NUMBER.substring(1));
			// With no text typed in, the activity has to register from the ringing call alone.
			r.sendBroadcast(ringing);
			Host.waitFor("the registration", () -> r.isDestroyed());
			assertEquals("yes", FDSharedPreferencesUtil.get(r, "anzuo", "regist"));
		} finally {
			Host.standIns().web.checkType = 1;
		}
	}

	@Test
	public void wrongInputAndEveryRefusalIsShown() throws Exception {
		RegistActivity r = regist();
		click(r, R.id.regist_get_code);
		// This and the "1234" case below are asserted right away without waiting, because no
		// request reaches the server.
		assertTrue(toast(r, R.string.PhoneNotEmpty));
		type(r, R.id.regist_tell_num, "1234");
		click(r, R.id.regist_regist);
		assertTrue(toast(r, R.string.EnterCorrectPhone));
		// a Hong Kong number under +86: the server finds it malformed
		type(r, R.id.regist_tell_num, "51234567");
		click(r, R.id.regist_get_code);
		Host.waitFor("status 1", () -> toast(r, R.string.NumberIsWrong));
		type(r, R.id.regist_tell_num, "13600000042");
		click(r, R.id.regist_regist);
		assertTrue(toast(r, R.string.VerificationCodeNotEmpty));
		// a code that expires at once: a wrong one is wrong, the right one expired
		Host.standIns().web.codeLifetimeMillis = -1;
		try {
			click(r, R.id.regist_get_code);
			Host.waitFor("the code sent", () -> toast(r, R.string.VerificationCodeSentSuccessfully));
		} finally {
			Host.standIns().web.codeLifetimeMillis = 300000;
		}
		// Picks one of two codes that differs from the real one, so the server must answer with a
		// wrong code rather than an expired one.
		type(r, R.id.regist_auth_code, "000000".equals(code()) ? "111111" : "000000");
		click(r, R.id.regist_regist);
		Host.waitFor("status 2", () -> toast(r, R.string.VerificationCodeError));
		type(r, R.id.regist_auth_code, code());
		click(r, R.id.regist_regist);
		// The real code is matched but expired, so the server gives status 3 instead of 2.
		Host.waitFor("status 3", () -> toast(r, R.string.VerificationCodeFailed));
		// a phone that another user registered
		WebServer.User other = new WebServer.User();
		other.phone = "13600000049";
		// Another user already holds this phone, so registering it again gives status 1 with
		// PhoneExistence.
		Host.standIns().web.users.put("3999", other);
		type(r, R.id.regist_tell_num, other.phone);
		click(r, R.id.regist_regist);
		Host.waitFor("status 1", () -> toast(r, R.string.PhoneExistence));
		click(r, R.id.regist_close);
		// Closing without registering leaves "regist" at "no".
		assertEquals("no", FDSharedPreferencesUtil.get(r, "anzuo", "regist"));
		assertTrue(r.isDestroyed());
	}

	static String code() {
		String sms = Host.standIns().web.lastDelivery;
		// Takes the last six characters, which holds only while the delivered text ends with the
		// code.
		return sms.substring(sms.length() - 6);
	}

	@Test
	public void countryCodeComesBackFromTheRegionList() throws Exception {
		RegistActivity r = regist();
		// The click starts SltMccActivity, and click's pump puts it on top of Host's activity
		// list.
		click(r, R.id.regist_mcc);
		SltMccActivity mcc = (SltMccActivity) Host.top();
		ListView list = (ListView) mcc.findViewById(R.id.mcc_list);
		shadowOf(list).performItemClick(1);
		Host.pump();
		// When the list activity finishes, Host hands its result back to RegistActivity, which
		// shows the chosen code.
		assertEquals("+852", ((TextView) r.findViewById(R.id.regist_mcc)).getText().toString());
	}
}
