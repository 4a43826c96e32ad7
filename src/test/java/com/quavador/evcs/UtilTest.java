/*
 * Checks helpers that the rest of the app calls, one test per area. The areas are message framing
 * and serialization, Constant's service-number lookup and byte conversion, password strength, dp
 * and sp units, the chat history database, GpsService, a failing NetManagement request, phone
 * validation and SIP contact display. The ping check reads the shared counter in
 * Constant._userStatus before building a ping rather than assuming a start value.
 */
package com.quavador.evcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.jialin.chat.ChatMessage;
import com.quavador.anzuo.util.Constant;
import com.quavador.anzuo.util.FDUnitUtil;
import com.quavador.anzuo.util.FDValidateUtil;
import com.quavador.anzuo.util.GpsService;
import com.quavador.anzuo.util.NetManagement;
import com.quavador.anzuo.util.ValidationUtils;
import com.quavador.api.InitFun;
import com.quavador.api.SipUri;
import com.quavador.db.ChatDBUtil;
import com.quavador.messageBase.Message;
import com.quavador.messageBase.SerializeHelper;
import com.quavador.messageSpec.MessageCall;
import com.quavador.messageSpec.MessagePing;
import com.quavador.messageSpec.TypeOfMessage;
import com.quavador.messageSystem.MessageConnectError;
import com.quavador.messageSystem.MessageConnected;
import com.quavador.messageSystem.MessageConnectedEnd;
import com.quavador.messageSystem.MessageIncallStart;
import com.quavador.messageSystem.MessagePhoneMode;
import com.quavador.messageSystem.MessageStopDialService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** What other code calls, and the rules that the app rests on. */
@RunWith(HostRunner.class)
public class UtilTest {
	/**
	 * The bytes alone decide which message class comes back, so the instanceof checks show that
	 * each type maps to its own class.
	 */
	static Message roundTrip(Message m) throws IOException {
		return Message.deserialize(m.serialize());
	}

	@Test
	public void everyMessageFamilySurvivesSerializeAndDeserialize() throws Exception {
		MessageCall start = new MessageCall(TypeOfMessage.TYPE_CALLSTART);
		start.set_status(1);
		start.set_Json("{\"AccessCode\":\"4008001001\",\"Name\":\"客服\"}");
		Message back = roundTrip(start);
		assertTrue(back instanceof MessageCall);
		assertEquals(TypeOfMessage.TYPE_CALLSTART, back.getType());
		assertEquals(start.get_sno(), back.get_sno());
		assertEquals(1, back.get_status());
		// The JSON set on a call message comes back on the other side through get_returnMsg.
		assertEquals(start.get_Json(), back.get_returnMsg());

		// Each new MessagePing takes the next counter value as its number; for example, a counter
		// at 41 gives a ping numbered 42.
		int pings = Constant._userStatus._pingCounter;
		MessagePing ping = new MessagePing();
		assertEquals(pings + 1, ping.get_sno());
		assertTrue(ping.needRes());
		assertEquals(ping.get_sno(), roundTrip(ping).get_sno());

		MessageConnectError error = new MessageConnectError();
		error.err_msg = "Connection refused";
		error.set_status(3);
		MessageConnectError errorBack = (MessageConnectError) roundTrip(error);
		assertEquals("Connection refused", errorBack.err_msg);
		assertEquals(3, errorBack.get_status());

		MessagePhoneMode mode = new MessagePhoneMode();
		mode.set_status(1);
		assertEquals(1, roundTrip(mode).get_status());
		assertTrue(roundTrip(new MessageConnected()) instanceof MessageConnected);
		assertTrue(roundTrip(new MessageConnectedEnd()) instanceof MessageConnectedEnd);
		assertTrue(roundTrip(new MessageIncallStart()) instanceof MessageIncallStart);
		assertTrue(roundTrip(new MessageStopDialService()) instanceof MessageStopDialService);

		// an unknown system message is ignored, an unknown call message is an error
		// a frame that the network hands over in pieces is read whole
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		// serializeBytes wraps the serialized call message into one frame, which deserializeBytes
		// must give back as the same body.
		SerializeHelper.serializeBytes(start.serialize(), new DataOutputStream(frame));
		InputStream pieces = new FilterInputStream(new ByteArrayInputStream(frame.toByteArray())) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// Every read hands over at most 16 bytes, so a request for 40 bytes returns 16 and
				// the reader must loop to collect the whole body.
				return super.read(b, off, Math.min(len, 16));
			}
		};
		byte[] body = SerializeHelper.deserializeBytes(new DataInputStream(pieces), true);
		assertEquals(start.get_Json(), Message.deserialize(body).get_returnMsg());

		// A body that is only the four-byte type 0x1FFF deserializes to null, while 0x0100 throws
		// IOException.
		assertNull(Message.deserialize(Constant.intToByteArray(0x1FFF)));
		try {
			Message.deserialize(Constant.intToByteArray(0x0100));
			throw new AssertionError("no error for an unknown message");
		} catch (IOException expected) {
		}
	}

	@Test
	public void constantMatchesServicePhonesAndConvertsBytes() {
		List<InitFun> services = Arrays.asList(new InitFun("4008001001", "8", "Bank", ""),
				new InitFun("95555", "9", "Short", ""));
		// The lookup returns the matching service's second field, or null when no service matches;
		// the next line shows a match between strings that are not equal.
		assertEquals("8", Constant.isSerivcePhone("4008001001", services));
		assertEquals("8", Constant.isSerivcePhone("+86 08001001".replace(" ", ""), services));
		assertEquals("9", Constant.isSerivcePhone("95555", services));
		assertNull(Constant.isSerivcePhone("13800000000", services));
		// Bytes are big-endian: reading two bytes from offset 1 of {9, 0x12, 0x34} gives 0x12 *
		// 256 + 0x34 = 0x1234, and -123456 survives the round trip through four bytes.
		byte[] bytes = Constant.intToByteArray(-123456);
		assertEquals(-123456, Constant.byteArrayToInt(bytes, 0, 4));
		assertEquals(0x1234, Constant.byteArrayToInt(new byte[] { 9, 0x12, 0x34 }, 1, 2));
		// the one setting that points every address at this machine
		assertEquals("127.0.0.1", Constant.VCS_HOST);
		assertEquals("http://127.0.0.1:8769/Register.ashx", Constant.RegisterURL);
	}

	@Test
	public void passwordStrengthFollowsItsRules() {
		// An empty string and the five-character "abc12" both score 0.
		assertEquals(0, ValidationUtils.checkPasswordStrength(""));
		assertEquals(0, ValidationUtils.checkPasswordStrength("abc12"));
		assertEquals(3, ValidationUtils.checkPasswordStrength("abcdef"));
		// a run of three loses the point, at the start or at the end
		assertEquals(3, ValidationUtils.checkPasswordStrength("aaab12"));
		assertEquals(3, ValidationUtils.checkPasswordStrength("ab12ccc"));
		// Runs of two keep the point: "aab12cc" scores 4, where "ab12ccc" scores 3.
		assertEquals(4, ValidationUtils.checkPasswordStrength("aab12cc"));
		assertEquals(8, ValidationUtils.checkPasswordStrength("Abcdef12#xyz"));
		assertEquals("", ValidationUtils.nullToEmpty(null));
	}

	@Test
	public void unitsScaleWithTheDisplay() {
		Context c = RuntimeEnvironment.getApplication();
		float density = c.getResources().getDisplayMetrics().density;
		// dp2px rounds half up: at density 2.625, 10 dp is 26.25 px, plus 0.5 gives 26.75, cut to
		// 26.
		assertEquals((int) (10 * density + 0.5f), FDUnitUtil.dp2px(c, 10));
		// -1 and -2, the values of MATCH_PARENT and WRAP_CONTENT, pass through unchanged, and a
		// null context leaves the value as it is.
		assertEquals(-1, FDUnitUtil.dp2px(c, -1));
		assertEquals(-2, FDUnitUtil.dp2px(c, -2));
		assertEquals(10, FDUnitUtil.dp2px(null, 10));
		// Converting there and back returns the start value, so the rounding loses nothing for 10
		// dp or 14 sp.
		assertEquals(10, FDUnitUtil.px2dp(c, FDUnitUtil.dp2px(c, 10)));
		assertEquals(14, FDUnitUtil.px2sp(FDUnitUtil.sp2px(14, c), c));
	}

	@Test
	public void chatHistoryKeepsSessionsAndMessagesPerUser() throws ParseException {
		// getInstance gives the database over the application context; every call below names the
		// user first, then the session.
		ChatDBUtil db = ChatDBUtil.getInstance(RuntimeEnvironment.getApplication());
		db.addSession("u1", "S1", "4008001001");
		db.addSession("u1", "S2", "4008001002");
		Date time = new Date(1700000000000L);
		long id = db.addMessage("u1", "S1", new ChatMessage(0, 0, "Tom", "a", "Jerry", "b", "hello", true, false, time));
		db.addMessage("u1", "S2", new ChatMessage(1, 1, "Tom", "a", "Jerry", "b", "pic", false, true, time));
		// sessions come back with their times, earliest first
		List<HashMap<String, Object>> sessions = db.getUserSession("u1");
		assertEquals(2, sessions.size());
		assertEquals("S1", sessions.get(0).get("SessionID"));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		assertFalse(format.parse((String) sessions.get(1).get("date_time"))
				.before(format.parse((String) sessions.get(0).get("date_time"))));
		db.updateState(String.valueOf(id), "2");
		ChatMessage m = db.getMessageList("u1", "S1").get(0);
		assertEquals("hello", m.getContent());
		assertEquals(2, m.getState());
		// The first boolean of the ChatMessage constructor comes back as getIsSend and the second
		// as getSendSucces.
		assertTrue(m.getIsSend());
		assertFalse(m.getSendSucces());
		assertEquals(time, m.getTime());
		// Deleting one session removes only its messages; deleteRecord then clears every session
		// and message of the user.
		db.deleteSession("u1", "S1");
		assertEquals(0, db.getMessageList("u1", "S1").size());
		assertEquals(1, db.getMessageList("u1", "S2").size());
		db.deleteRecord("u1");
		assertEquals(0, db.getUserSession("u1").size());
		assertEquals(0, db.getMessageList("u1", "S2").size());
	}

	@Test
	public void gpsServiceGivesTheLastFixAndReportsNewOnes() {
		Application app = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// no provider on: no location
		for (String provider : lm.getAllProviders()) {
			shadowOf(lm).setProviderEnabled(provider, false);
		}
		// With every provider disabled, the service has no fix to return.
		assertNull(new GpsService(app).getLocation());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(22.54);
		fix.setLongitude(114.06);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		GpsService gps = new GpsService(app);
		List<Location> updates = new ArrayList<Location>();
		// setLocationDate registers a callback, and each delivered fix is appended to updates.
		gps.setLocationDate(updates::add);
		assertEquals(22.54, gps.getLocation().getLatitude(), 1e-9);
		Location moved = new Location(LocationManager.GPS_PROVIDER);
		moved.setLatitude(22.6);
		shadowOf(lm).simulateLocation(moved);
		// The update reaches the callback only when the main looper runs the queued work.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(22.6, updates.get(updates.size() - 1).getLatitude(), 1e-9);
	}

	@Test
	public void requestsPhonesAndContactsFollowTheirRules() throws Exception {
		List<Integer> answers = new ArrayList<Integer>();
		Handler handler = new Handler(Looper.getMainLooper(), msg -> answers.add(msg.what));
		// The request goes to port 1 on this machine, and its failure reaches the handler as one
		// message whose what is 2003.
		NetManagement.getNetManagement(RuntimeEnvironment.getApplication()).getString(handler, new String[0],
				new String[0], "http://127.0.0.1:1/nothing.ashx", null);
		Host.waitFor("the failed request", () -> !answers.isEmpty());
		assertEquals(Integer.valueOf(2003), answers.get(0));
		// Accepted here are eleven digits starting 139 and eight digits starting 9; refused are
		// eleven digits starting 129 and seven digits starting 4.
		assertTrue(FDValidateUtil.isPhoneNumber("13912345678"));
		assertTrue(FDValidateUtil.isPhoneNumber("91234567"));
		assertFalse(FDValidateUtil.isPhoneNumber("12912345678"));
		assertFalse(FDValidateUtil.isPhoneNumber("4123456"));
		// A quoted display name wins; without one, the user part of the URI is shown with host and
		// port dropped.
		assertEquals("Ann", SipUri.getDisplayedSimpleContact("\"Ann\" <sip:7001@127.0.0.1>"));
		assertEquals("7001", SipUri.getDisplayedSimpleContact("<sip:7001@127.0.0.1:5060>"));
		assertEquals("a%20b", SipUri.encodeUser("a b"));
	}
}
