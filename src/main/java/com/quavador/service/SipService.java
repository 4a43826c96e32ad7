/*
 * Runs SIP registration and calls for the accounts stored by DBProvider, over a JAIN-SIP stack
 * that is built on first use. Work comes from three sides. onStartCommand and accountReceiver
 * start worker threads that register or unregister accounts, the binder lets the UI place, answer
 * and control calls, and the stack calls processRequest, processResponse and processTimeout on its
 * own threads. All three share the accounts, registered and calls maps. ensureStack must run
 * before any request is built, since it sets the factories, provider and local address.
 */
package com.quavador.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.SurfaceView;

import com.quavador.api.ISipService;
import com.quavador.api.MediaState;
import com.quavador.api.SipCallSession;
import com.quavador.api.SipProfile;
import com.quavador.db.DBProvider;
import com.quavador.ui.incall.InCallActivity;
import com.quavador.utils.Log;
import com.quavador.utils.PreferencesProviderWrapper;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

/**
 * The VoIP side: registers DBProvider's active SIP accounts and runs their calls through JAIN-SIP.
 * Audio, video, recording and ZRTP belong to the device: this service keeps only their state on
 * each call (a plain stand-in for the media engine), and takes the audio routing from
 * AudioManager.
 */
public class SipService extends Service implements SipListener {
	private static final String THIS_FILE = "SipService";
	/**
	 * Sent to this package only, with the call's SipCallSession in the "call_info" extra.
	 */
	public static final String ACTION_CALL_CHANGED = "com.quavador.service.CALL_CHANGED";
	/**
	 * Carries no extras; receivers read the current state through getCurrentMediaState.
	 */
	public static final String ACTION_MEDIA_CHANGED = "com.quavador.service.MEDIA_CHANGED";
	/**
	 * Carries "call_info" and puts the short authentication string in EXTRA_SUBJECT.
	 */
	public static final String ACTION_SHOW_SAS = "com.quavador.service.SHOW_SAS";
	/**
	 * Handled by accountReceiver, which unregisters every account and then stops the service.
	 */
	public static final String ACTION_OUTGOING_UNREGISTER = "com.quavador.service.ACTION_OUTGOING_UNREGISTER";
	/**
	 * Seconds placed in the Expires header of a binding REGISTER; unregistering sends 0 instead.
	 */
	private static final int REGISTER_EXPIRES = 3600;
	/**
	 * Static, so every stack built in this process gets a distinct name: "evcs-1", then "evcs-2",
	 * and so on.
	 */
	private static final AtomicInteger STACKS = new AtomicInteger();
	/**
	 * Call ids start at 1 and are never reused within the process, so they cannot collide with
	 * SipCallSession's default of -1.
	 */
	private static final AtomicInteger CALL_IDS = new AtomicInteger();

	/** Media stand-in: the surface that would show the video of a call (-1: the camera preview). */
	private static final Map<Integer, SurfaceView> videoWindows = new HashMap<Integer, SurfaceView>();

	private PreferencesProviderWrapper prefs;
	private AudioManager audioManager;
	/**
	 * Null until ensureStack builds it, and set back to null in onDestroy.
	 */
	private SipStack sipStack;
	private SipProvider provider;
	private AddressFactory addressFactory;
	private HeaderFactory headerFactory;
	private MessageFactory messageFactory;
	private AuthenticationHelper authHelper;
	/**
	 * The interface address that routes to the first server contacted. It is used in Via, Contact
	 * and SDP.
	 */
	private String localIp;
	private int localPort;

	/** Accounts by id, and which of them the registrar accepted. */
	private final Map<Long, SipProfile> accounts = new HashMap<Long, SipProfile>();
	/**
	 * Holds TRUE only after a 200 to a REGISTER whose Expires was above 0. It is synchronized
	 * because stack threads write it and worker threads read it.
	 */
	private final Map<Long, Boolean> registered = Collections.synchronizedMap(new HashMap<Long, Boolean>());
	/**
	 * Keyed by SipCallSession.callId, and an entry is removed by end. Iterating it requires
	 * holding its own lock, as callOf and findByCallId do.
	 */
	private final Map<Integer, Call> calls = Collections.synchronizedMap(new HashMap<Integer, Call>());

	/**
	 * info is what gets broadcast, and dialog is how stack events find the call. inviteTx exists
	 * only for outgoing calls and serverTx only for incoming ones. pendingHold and pendingVideo
	 * keep a re-INVITE's requested media until its 2xx arrives.
	 */
	private static class Call {
		final SipCallSession info = new SipCallSession();
		SipProfile account;
		Dialog dialog;
		ClientTransaction inviteTx;
		ServerTransaction serverTx;
		boolean pendingHold;
		boolean pendingVideo;
	}

	/**
	 * Synchronized on the static map because callers may come from any thread; a null window
	 * removes the entry.
	 */
	public static void setVideoWindow(int callId, SurfaceView window, boolean local) {
		synchronized (videoWindows) {
			if (window == null) {
				videoWindows.remove(callId);
			} else {
				videoWindows.put(callId, window);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = new PreferencesProviderWrapper(this);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		IntentFilter filter = new IntentFilter(DBProvider.ACTION_ACCOUNT_CHANGED);
		filter.addAction(DBProvider.ACTION_ACCOUNT_DELETED);
		filter.addAction(ACTION_OUTGOING_UNREGISTER);
		// From API 33 the receiver is registered as not exported, so only broadcasts from this app
		// can reach it. Both DBProvider and this service address theirs to this package.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(accountReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(accountReceiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Once the user has quit, the service stops without registering. START_NOT_STICKY keeps
		// the system from recreating it.
		if (prefs.getPreferenceBooleanValue("has_been_quit")) {
			Log.d(THIS_FILE, "has been quit: not starting");
			stopSelf();
			return START_NOT_STICKY;
		}
		// ensureStack resolves a host name and opens sockets, which Android forbids on the main
		// thread, so registration runs on a worker thread.
		new Thread() {
			@Override
			public void run() {
				registerActiveAccounts();
			}
		}.start();
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(accountReceiver);
		// Unregistering comes before stopping the stack, because sendRegister needs the provider
		// to send the Expires 0 requests.
		unregisterAll();
		if (sipStack != null) {
			sipStack.stop();
			sipStack = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * onReceive runs on the main thread, so each branch moves its SIP work to a new thread. The
	 * last branch handles ACCOUNT_CHANGED.
	 */
	private final BroadcastReceiver accountReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_OUTGOING_UNREGISTER.equals(action)) {
				new Thread() {
					@Override
					public void run() {
						unregisterAll();
						stopSelf();
					}
				}.start();
			} else if (DBProvider.ACTION_ACCOUNT_DELETED.equals(action)) {
				// A missing extra gives -1, which matches no account, so unregister then does
				// nothing.
				final long id = intent.getLongExtra("id", -1);
				new Thread() {
					@Override
					public void run() {
						unregister(id);
					}
				}.start();
			} else if (!prefs.getPreferenceBooleanValue("has_been_quit")) {
				// registerActiveAccounts skips ids already known, so a repeated ACCOUNT_CHANGED
				// does not send a second REGISTER.
				new Thread() {
					@Override
					public void run() {
						registerActiveAccounts();
					}
				}.start();
			}
		}
	};

	// ---- stack and accounts

	private synchronized void ensureStack(String serverHost) throws Exception {
		// The method is synchronized and checks for null, so worker threads that arrive together
		// still build only one stack.
		if (sipStack != null) {
			return;
		}
		// Connecting a UDP socket sends nothing, but it makes the system choose a route.
		// getLocalAddress then reports the interface that faces the server; port 5060 only serves
		// that route lookup.
		DatagramSocket probe = new DatagramSocket();
		probe.connect(new InetSocketAddress(InetAddress.getByName(serverHost), 5060));
		localIp = probe.getLocalAddress().getHostAddress();
		probe.close();
		// Binding to port 0 lets the system pick a free UDP port. The socket is closed so the
		// listening point can bind the same number.
		probe = new DatagramSocket(0, InetAddress.getByName(localIp));
		localPort = probe.getLocalPort();
		probe.close();
		SipFactory factory = SipFactory.getInstance();
		factory.setPathName("gov.nist");
		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", "evcs-" + STACKS.incrementAndGet());
		// log_level 0 to 5 as the SIP stack's trace level 0, 16 or 32
		int logLevel = prefs.getPreferenceIntegerValue("log_level");
		// For example, log_level 3 gives trace level "16" and log_level 4 gives "32".
		properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", logLevel >= 4 ? "32" : logLevel >= 1 ? "16" : "0");
		sipStack = factory.createSipStack(properties);
		addressFactory = factory.createAddressFactory();
		headerFactory = factory.createHeaderFactory();
		messageFactory = factory.createMessageFactory();
		ListeningPoint lp = sipStack.createListeningPoint(localIp, localPort, ListeningPoint.UDP);
		provider = sipStack.createSipProvider(lp);
		// The listener is attached before the stack starts, so its requests and responses reach
		// processRequest and processResponse.
		provider.addSipListener(this);
		sipStack.start();
		// On a 401 or 407, handleChallenge asks this AccountManager for credentials. The account
		// comes from the transaction's application data, which send sets, so each challenge is
		// answered with the account that sent the request.
		authHelper = ((SipStackExt) sipStack).getAuthenticationHelper(new AccountManager() {
			@Override
			public UserCredentials getCredentials(ClientTransaction tx, String realm) {
				return credentials(accountOf(tx));
			}
		}, headerFactory);
	}

	/**
	 * The realm of the challenge is not consulted; the user name, the data column as password, and
	 * the registrar host are always used.
	 */
	private static UserCredentials credentials(final SipProfile account) {
		return new UserCredentials() {
			public String getUserName() {
				return account.username;
			}

			public String getPassword() {
				return account.data;
			}

			public String getSipDomain() {
				return domain(account);
			}
		};
	}

	private static String domain(SipProfile account) {
		// For example, "sip:host:5080" loses its scheme and becomes "host:5080", and the part
		// before the first colon gives "host".
		return account.reg_uri.replaceFirst("^sips?:", "").split(":")[0];
	}

	private static int port(SipProfile account) {
		String[] parts = account.reg_uri.replaceFirst("^sips?:", "").split(":");
		// "sip:host:5080" gives 5080, and "sip:host" gives the default SIP port 5060. A
		// non-numeric port throws NumberFormatException.
		return parts.length > 1 ? Integer.parseInt(parts[1]) : 5060;
	}

	private static SipProfile accountOf(ClientTransaction tx) {
		// Set in send and copied onto every challenge retry, so this is the account that sent the
		// request.
		return (SipProfile) tx.getApplicationData();
	}

	private SipProfile loadAccount(long id) {
		Cursor c = getContentResolver().query(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, id),
				DBProvider.ACCOUNT_FULL_PROJECTION, null, null, null);
		try {
			// Returns null when no row has this id; the cursor is closed on every path.
			return c != null && c.moveToFirst() ? new SipProfile(c) : null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Reads only rows whose active column is 1. Accounts already in the map are left alone, so
	 * only new ones are stored and sent a REGISTER. The registrar's answer later sets their entry
	 * in registered.
	 */
	private void registerActiveAccounts() {
		Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION,
				"active=?", new String[] { "1" }, null);
		List<SipProfile> active = new ArrayList<SipProfile>();
		while (c != null && c.moveToNext()) {
			active.add(new SipProfile(c));
		}
		if (c != null) {
			c.close();
		}
		for (SipProfile account : active) {
			if (!accounts.containsKey(account.id)) {
				accounts.put(account.id, account);
				sendRegister(account, REGISTER_EXPIRES);
			}
		}
	}

	private void unregister(long id) {
		SipProfile account = accounts.remove(id);
		// remove returns the last known state, so a REGISTER with Expires 0 goes out only for an
		// account that was bound. An account that was refused or is still pending is only dropped.
		if (account != null && Boolean.TRUE.equals(registered.remove(id))) {
			sendRegister(account, 0);
		}
	}

	private void unregisterAll() {
		// The keys are copied because unregister removes entries from accounts while the loop
		// runs.
		for (Long id : new ArrayList<Long>(accounts.keySet())) {
			unregister(id);
		}
	}

	private void sendRegister(SipProfile account, int expires) {
		try {
			ensureStack(domain(account));
			// acc_id may be stored as "<sip:100@host>", and removing the angle brackets leaves
			// "sip:100@host". From and To are the same address, as REGISTER requires, and each
			// REGISTER gets a fresh Call-ID.
			Address self = addressFactory.createAddress(account.acc_id.replaceAll("[<>]", ""));
			Request request = newRequest(Request.REGISTER, addressFactory.createURI(account.reg_uri), self, self,
					provider.getNewCallId());
			request.addHeader(headerFactory.createExpiresHeader(expires));
			send(request, account, null);
		} catch (Exception e) {
			// A failure here is only logged; registered stays unchanged.
			Log.e(THIS_FILE, "REGISTER failed", e);
		}
	}

	// ---- requests

	private Request newRequest(String method, javax.sip.address.URI target, Address from, Address to,
			CallIdHeader callId) throws Exception {
		List<ViaHeader> via = new ArrayList<ViaHeader>();
		// A single Via carries the local address. In-dialog requests do not come through here;
		// they get their headers from dialog.createRequest.
		via.add(headerFactory.createViaHeader(localIp, localPort, ListeningPoint.UDP, null));
		// CSeq starts at 1 because every request built here begins a new Call-ID. The From tag is
		// the hex form of System.nanoTime, and Max-Forwards is 70.
		Request request = messageFactory.createRequest(target, method, callId,
				headerFactory.createCSeqHeader(1L, method), headerFactory.createFromHeader(from, Long.toHexString(
						System.nanoTime())), headerFactory.createToHeader(to, null), via,
				headerFactory.createMaxForwardsHeader(70));
		request.addHeader(contact(from));
		return request;
	}

	private javax.sip.header.ContactHeader contact(Address from) throws Exception {
		// The Contact keeps the From URI's user part at the local address and port, so replies and
		// later requests reach this stack. from must carry a SIP URI for the cast to hold.
		SipURI uri = addressFactory.createSipURI(((SipURI) from.getURI()).getUser(), localIp);
		uri.setPort(localPort);
		return headerFactory.createContactHeader(addressFactory.createAddress(uri));
	}

	/** Sends outside or, with a dialog, inside it; the account answers digest challenges. */
	private ClientTransaction send(Request request, SipProfile account, Dialog dialog) throws Exception {
		if (dialog == null) {
			// Out-of-dialog requests get a loose-routing Route to the account's registrar host and
			// port, such as <sip:host:5060;lr>. In-dialog requests keep the dialog's own route.
			request.setHeader(headerFactory.createRouteHeader(addressFactory.createAddress(
					"<sip:" + domain(account) + ":" + port(account) + ";lr>")));
		}
		ClientTransaction tx = provider.getNewClientTransaction(request);
		// accountOf, the REGISTER branch of processResponse and failed all read the account from
		// here.
		tx.setApplicationData(account);
		if (dialog == null) {
			tx.sendRequest();
		} else {
			dialog.sendRequest(tx);
		}
		return tx;
	}

	private static String sdp(String ip, boolean hold, boolean video) {
		// On hold, both media lines offer sendonly instead of sendrecv.
		String direction = hold ? "a=sendonly\r\n" : "a=sendrecv\r\n";
		// Offers audio on local port 4000 with PCMU (payload 0) and telephone-event (101). With
		// video, H264 is offered on port 4002 as payload 96. The ports are the same for every
		// call.
		String body = "v=0\r\no=evcs 1 1 IN IP4 " + ip + "\r\ns=call\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\n"
				+ "m=audio 4000 RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:101 telephone-event/8000\r\n"
				+ direction;
		return video ? body + "m=video 4002 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n" + direction : body;
	}

	private void setSdp(javax.sip.message.Message message, boolean hold, boolean video) throws Exception {
		ContentTypeHeader type = headerFactory.createContentTypeHeader("application", "sdp");
		message.setContent(sdp(localIp, hold, video), type);
	}

	private Call newCall(SipProfile account, String remote, boolean incoming) {
		Call call = new Call();
		call.account = account;
		call.info.callId = CALL_IDS.incrementAndGet();
		call.info.remoteContact = remote;
		call.info.incoming = incoming;
		// An incoming call starts in state 2 and an outgoing one in state 1.
		call.info.callState = incoming ? 2 : 1;
		call.info.callStart = System.currentTimeMillis();
		call.info.accId = account.id;
		// The call is stored before any broadcast, so receivers that call getCalls can find it.
		calls.put(call.info.callId, call);
		return call;
	}

	private Call callOf(Dialog dialog) {
		// A linear scan that compares dialogs by reference, under the map's lock as iteration
		// needs.
		synchronized (calls) {
			for (Call call : calls.values()) {
				if (call.dialog == dialog) {
					return call;
				}
			}
		}
		return null;
	}

	private void placeCall(String callee, long accountId, Bundle options) throws Exception {
		// Known accounts come from the map; otherwise the database row is used, even for an
		// account that is not registered.
		SipProfile account = accounts.containsKey(accountId) ? accounts.get(accountId) : loadAccount(accountId);
		if (account == null) {
			Log.e(THIS_FILE, "no account " + accountId + " to call " + callee);
			return;
		}
		ensureStack(domain(account));
		// With domain "host", "100" becomes "sip:100@host". "100@other" has no scheme, so the next
		// step makes it "sip:100@other".
		String target = callee.contains("@") ? callee : "sip:" + callee + "@" + domain(account);
		if (!target.startsWith("sip")) {
			target = "sip:" + target;
		}
		Address from = addressFactory.createAddress(account.acc_id.replaceAll("[<>]", ""));
		Address to = addressFactory.createAddress(target);
		Request invite = newRequest(Request.INVITE, to.getURI(), from, to, provider.getNewCallId());
		boolean video = options != null && options.getBoolean("opt_call_video");
		setSdp(invite, false, video);
		Call call = newCall(account, "<" + target + ">", false);
		call.info.mediaHasVideo = video;
		call.inviteTx = send(invite, account, null);
		// The client transaction's dialog is what processResponse later matches through callOf.
		call.dialog = call.inviteTx.getDialog();
		// startUi is true, so InCallActivity opens for the new call.
		callChanged(call, true);
	}

	/** A re-INVITE for hold, resume or video; the answer sets the call's media state. */
	private void reInvite(Call call, boolean hold, boolean video) throws Exception {
		Request request = call.dialog.createRequest(Request.INVITE);
		setSdp(request, hold, video);
		// Stored before the request goes out; processResponse applies them when the 2xx arrives.
		call.pendingHold = hold;
		call.pendingVideo = video;
		send(request, call.account, call.dialog);
	}

	private void sendInDialog(Call call, String method, String header, String value, String contentType,
			String body) throws Exception {
		Request request = call.dialog.createRequest(method);
		if (header != null) {
			request.addHeader(headerFactory.createHeader(header, value));
		}
		if (body != null) {
			// contentType must be "type/subtype" whenever a body is given. For example,
			// "application/dtmf-relay" splits into "application" and "dtmf-relay".
			String[] type = contentType.split("/");
			request.setContent(body, headerFactory.createContentTypeHeader(type[0], type[1]));
		}
		send(request, call.account, call.dialog);
	}

	private void end(Call call, int statusCode) {
		call.info.callState = 6;
		call.info.lastStatusCode = statusCode;
		// After removal, callOf no longer finds the call, so later events for its dialog are
		// ignored.
		calls.remove(call.info.callId);
		// This last broadcast carries state 6 and the final status code.
		callChanged(call, false);
	}

	private void callChanged(Call call, boolean startUi) {
		Intent changed = new Intent(ACTION_CALL_CHANGED);
		changed.setPackage(getPackageName());
		changed.putExtra("call_info", call.info);
		sendBroadcast(changed);
		// Only placeCall and incoming open InCallActivity, passing the call and SessionType 0.
		if (startUi) {
			Intent ui = new Intent(this, InCallActivity.class);
			ui.putExtra("call_info", call.info);
			ui.putExtra("SessionType", 0);
			ui.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(ui);
		}
	}

	private void mediaChanged() {
		Intent intent = new Intent(ACTION_MEDIA_CHANGED);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	// ---- what the SIP stack reports

	@Override
	public void processRequest(RequestEvent event) {
		Request request = event.getRequest();
		String method = request.getMethod();
		try {
			ServerTransaction tx = event.getServerTransaction();
			// An ACK gets no server transaction. Any other request that arrived without one gets
			// one created here, so it can be answered.
			if (tx == null && !Request.ACK.equals(method)) {
				tx = provider.getNewServerTransaction(request);
			}
			// An ACK has no transaction, so its call is found through the event's dialog.
			Call call = callOf(tx != null ? tx.getDialog() : event.getDialog());
			// An INVITE with no matching call starts an incoming call. One on a known dialog is a
			// re-INVITE and falls through to the 200 below.
			if (Request.INVITE.equals(method) && call == null) {
				incoming(request, tx);
				return;
			}
			if (Request.ACK.equals(method)) {
				// Only a call answered with 200 (state 4) becomes confirmed; repeated ACKs find
				// state 5 and change nothing.
				if (call != null && call.info.callState == 4) {
					confirmed(call, request);
				}
				return;
			}
			// The CANCEL gets its own 200, then the pending INVITE gets 487 Request Terminated.
			// The call is looked up by Call-ID, because the CANCEL has its own transaction and not
			// the INVITE's.
			if (Request.CANCEL.equals(method)) {
				tx.sendResponse(messageFactory.createResponse(Response.OK, request));
				call = findByCallId(((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId());
				if (call != null && call.serverTx != null) {
					call.serverTx.sendResponse(messageFactory.createResponse(Response.REQUEST_TERMINATED,
							call.serverTx.getRequest()));
					end(call, Response.REQUEST_TERMINATED);
				}
				return;
			}
			// BYE, INFO, re-INVITE and any other method get a plain 200. A re-INVITE is answered
			// sendrecv and keeps the call's video flag.
			Response ok = messageFactory.createResponse(Response.OK, request);
			if (Request.INVITE.equals(method)) {
				ok.addHeader(contact(call.dialog.getLocalParty()));
				setSdp(ok, false, call.info.mediaHasVideo);
			}
			tx.sendResponse(ok);
			if (Request.BYE.equals(method) && call != null) {
				end(call, Response.OK);
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "can't answer " + method, e);
		}
	}

	private Call findByCallId(String callId) {
		synchronized (calls) {
			for (Call call : calls.values()) {
				// A call without a dialog falls back to its server transaction's dialog.
				Dialog d = call.dialog != null ? call.dialog : call.serverTx.getDialog();
				if (d != null && d.getCallId().getCallId().equals(callId)) {
					return call;
				}
			}
		}
		return null;
	}

	private void incoming(Request invite, ServerTransaction tx) throws Exception {
		if (accounts.isEmpty()) {
			// With no account known, an incoming INVITE is refused with 480 Temporarily
			// Unavailable.
			tx.sendResponse(messageFactory.createResponse(Response.TEMPORARILY_UNAVAILABLE, invite));
			return;
		}
		// The call goes to the first account in the map's iteration order. For the remote contact,
		// "From: <sip:200@host>;tag=ab" loses its header name and becomes "<sip:200@host>;tag=ab".
		Call call = newCall(accounts.values().iterator().next(),
				invite.getHeader(javax.sip.header.FromHeader.NAME).toString().replaceFirst("^From:\\s*", "").trim(),
				true);
		call.serverTx = tx;
		// The 180 Ringing gets a To tag. That creates the early dialog which tx.getDialog then
		// returns for later matching.
		Response ringing = messageFactory.createResponse(Response.RINGING, invite);
		((javax.sip.header.ToHeader) ringing.getHeader(javax.sip.header.ToHeader.NAME)).setTag(
				Long.toHexString(System.nanoTime()));
		tx.sendResponse(ringing);
		call.dialog = tx.getDialog();
		callChanged(call, true);
	}

	private void confirmed(Call call, javax.sip.message.Message answer) {
		call.info.callState = 5;
		// Measured on the elapsedRealtime base, so it is independent of changes to the wall clock.
		call.info.connectStart = SystemClock.elapsedRealtime();
		String body = answer.getRawContent() == null ? "" : new String(answer.getRawContent());
		// An SAS is set only when the answer's SDP has an a=zrtp-hash attribute.
		int hash = body.indexOf("a=zrtp-hash:");
		if (hash >= 0) {
			// ZRTP stand-in: the short authentication string both ends would read out
			call.info.sas = String.format("%04x", body.substring(hash).hashCode() & 0xffff);
			Intent sas = new Intent(ACTION_SHOW_SAS);
			sas.setPackage(getPackageName());
			sas.putExtra("call_info", call.info);
			sas.putExtra(Intent.EXTRA_SUBJECT, call.info.sas);
			sendBroadcast(sas);
		}
		callChanged(call, false);
	}

	@Override
	public void processResponse(ResponseEvent event) {
		Response response = event.getResponse();
		int status = response.getStatusCode();
		CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
		// The method is taken from the CSeq, because responses to REGISTER, INVITE, BYE and REFER
		// all arrive here.
		String method = cseq.getMethod();
		ClientTransaction tx = event.getClientTransaction();
		try {
			if (status == Response.UNAUTHORIZED || status == Response.PROXY_AUTHENTICATION_REQUIRED) {
				// If the request already carried credentials, the new challenge means they were
				// refused. It is then handled as a 403 instead of being retried.
				if (tx.getRequest().getHeader("Authorization") != null
						|| tx.getRequest().getHeader("Proxy-Authorization") != null) {
					Log.e(THIS_FILE, method + " refused: wrong credentials");
					failed(tx, method, Response.FORBIDDEN);
					return;
				}
				ClientTransaction retry = authHelper.handleChallenge(response, tx, provider, 5);
				// The retry keeps the account, so its responses and any further challenge map to
				// the same account.
				retry.setApplicationData(tx.getApplicationData());
				Call call = callOf(tx.getDialog());
				// Before confirmation, the retried INVITE takes over as the call's transaction and
				// dialog, so later responses still find the call.
				if (call != null && Request.INVITE.equals(method) && call.info.callState != 5) {
					call.inviteTx = retry;
					call.dialog = retry.getDialog();
				}
				retry.sendRequest();
				return;
			}
			if (Request.REGISTER.equals(method)) {
				SipProfile account = (SipProfile) tx.getApplicationData();
				if (status == Response.OK) {
					// Expires is read from the request that was sent, so a 200 to an Expires 0
					// REGISTER records the account as unbound.
					boolean bound = ((javax.sip.header.ExpiresHeader) tx.getRequest()
							.getHeader(javax.sip.header.ExpiresHeader.NAME)).getExpires() > 0;
					registered.put(account.id, bound);
					Log.d(THIS_FILE, account.acc_id + (bound ? " registered" : " unregistered"));
				} else if (status >= 300) {
					failed(tx, method, status);
				}
				return;
			}
			Call call = callOf(event.getDialog());
			if (call == null) {
				return;
			}
			if (Request.INVITE.equals(method)) {
				if (status < 200) {
					// 100 Trying changes nothing. A later provisional response such as 180 moves
					// the call to early (3) once.
					if (status > 100 && call.info.callState < 3) {
						call.info.callState = 3;
						callChanged(call, false);
					}
				} else if (status < 300) {
					// The ACK for a 2xx reuses the INVITE's CSeq number.
					event.getDialog().sendAck(event.getDialog().createAck(cseq.getSeqNumber()));
					if (call.info.callState == 5) {
						// On a confirmed call, this answers a re-INVITE: a hold request gives
						// media status 2, a resume gives 1.
						call.info.mediaStatus = call.pendingHold ? 2 : 1;
						call.info.mediaHasVideo = call.pendingVideo;
						callChanged(call, false);
					} else {
						call.info.mediaStatus = 1;
						confirmed(call, response);
					}
				} else if (call.info.callState != 5) {
					end(call, status);
				}
			} else if (Request.REFER.equals(method) && status < 300) {
				// The far end takes the transfer over: this leg is done.
				hangupCall(call, 0);
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "can't handle " + status + " to " + method, e);
		}
	}

	private void failed(ClientTransaction tx, String method, int status) {
		if (Request.REGISTER.equals(method)) {
			// A REGISTER failure marks the account unbound. An INVITE failure ends its call, and
			// failures of other methods are ignored.
			registered.put(((SipProfile) tx.getApplicationData()).id, false);
			Log.e(THIS_FILE, "registration refused: " + status);
		} else {
			Call call = callOf(tx.getDialog());
			if (call != null && Request.INVITE.equals(method)) {
				end(call, status);
			}
		}
	}

	@Override
	public void processTimeout(TimeoutEvent event) {
		// A timeout of a client transaction counts as 408 Request Timeout; server-side timeouts
		// are ignored.
		if (!event.isServerTransaction()) {
			failed(event.getClientTransaction(), event.getClientTransaction().getRequest().getMethod(),
					Response.REQUEST_TIMEOUT);
		}
	}

	@Override
	public void processIOException(IOExceptionEvent event) {
		Log.e(THIS_FILE, "I/O error with " + event.getHost() + ":" + event.getPort());
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent event) {
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent event) {
	}

	private int hangupCall(Call call, int status) throws Exception {
		// There are three cases. An incoming call not yet confirmed gets a final response, where
		// status 0 means 603 Decline and 486 stays 486. An outgoing call not yet confirmed is
		// cancelled and ends when its 487 arrives in processResponse. Any other call gets a BYE
		// and ends with 200 right away.
		if (call.info.incoming && call.info.isBeforeConfirmed()) {
			int code = status == 0 ? Response.DECLINE : status;
			call.serverTx.sendResponse(messageFactory.createResponse(code, call.serverTx.getRequest()));
			end(call, code);
		} else if (call.info.isBeforeConfirmed()) {
			ClientTransaction cancel = provider.getNewClientTransaction(call.inviteTx.createCancel());
			cancel.sendRequest();
		} else {
			sendInDialog(call, Request.BYE, null, null, null, null);
			end(call, Response.OK);
		}
		return 0;
	}

	private static char dtmfChar(int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_STAR) {
			return '*';
		}
		if (keyCode == KeyEvent.KEYCODE_POUND) {
			return '#';
		}
		// KEYCODE_0 to KEYCODE_9 are consecutive, so KEYCODE_5 maps to '0' + 5, which is '5'.
		return (char) ('0' + keyCode - KeyEvent.KEYCODE_0);
	}

	private Call requireCall(int callId) {
		Call call = calls.get(callId);
		if (call == null) {
			// Unknown or already ended call ids throw IllegalArgumentException.
			throw new IllegalArgumentException("no call " + callId);
		}
		return call;
	}

	/**
	 * These methods run on binder threads, alongside the stack's threads and the worker threads.
	 */
	private final ISipService.Stub binder = new ISipService.Stub() {
		@Override
		public void makeCallWithOptions(String callee, int accountId, Bundle options) {
			try {
				placeCall(callee, accountId, options);
			} catch (Exception e) {
				Log.e(THIS_FILE, "can't call " + callee, e);
			}
		}

		@Override
		public void makeCall(String callee, int accountId) {
			// Without options the call offers audio only.
			makeCallWithOptions(callee, accountId, null);
		}

		@Override
		public SipCallSession[] getCalls() {
			synchronized (calls) {
				List<SipCallSession> infos = new ArrayList<SipCallSession>();
				for (Call call : calls.values()) {
					infos.add(call.info);
				}
				// Takes a snapshot under the map's lock, so the array stays fixed while calls are
				// added or ended.
				return infos.toArray(new SipCallSession[0]);
			}
		}

		@Override
		public int answer(int callId, int status) {
			Call call = requireCall(callId);
			try {
				Response response = messageFactory.createResponse(status, call.serverTx.getRequest());
				// A 200 adds Contact and an audio-only SDP and moves the call to connecting (4)
				// until the ACK confirms it. Any other status rejects the call and ends it with
				// that status.
				if (status == Response.OK) {
					response.addHeader(contact(call.dialog.getLocalParty()));
					setSdp(response, false, false);
					call.info.callState = 4;
					call.serverTx.sendResponse(response);
					callChanged(call, false);
				} else {
					call.serverTx.sendResponse(response);
					end(call, status);
				}
			} catch (Exception e) {
				Log.e(THIS_FILE, "can't answer", e);
				return -1;
			}
			return 0;
		}

		@Override
		public int hangup(int callId, int status) {
			try {
				return hangupCall(requireCall(callId), status);
			} catch (Exception e) {
				Log.e(THIS_FILE, "can't hang up", e);
				return -1;
			}
		}

		@Override
		public int hold(int callId) {
			// reinvite with unhold false asks for hold, so the SDP offers sendonly.
			return reinvite(callId, false);
		}

		@Override
		public int reinvite(int callId, boolean unhold) {
			Call call = requireCall(callId);
			try {
				// The call's current video flag is kept, so only the hold state changes.
				reInvite(call, !unhold, call.info.mediaHasVideo);
				return 0;
			} catch (Exception e) {
				Log.e(THIS_FILE, "can't re-invite", e);
				return -1;
			}
		}

		@Override
		public int xfer(int callId, String callee) {
			Call call = requireCall(callId);
			// With domain "host", "100" becomes "<sip:100@host>". "sip:100@x" loses its scheme
			// first, so it is not doubled.
			String target = callee.contains("@") ? callee : callee + "@" + domain(call.account);
			try {
				sendInDialog(call, Request.REFER, "Refer-To", "<sip:" + target.replaceFirst("^sip:", "") + ">", null,
						null);
				return 0;
			} catch (Exception e) {
				Log.e(THIS_FILE, "can't transfer", e);
				return -1;
			}
		}

		@Override
		public int xferReplace(int callId, int otherCallId, int options) {
			Call call = requireCall(callId);
			Call other = requireCall(otherCallId);
			try {
				Dialog d = other.dialog;
				// the Replaces header of the REFER's target, escaped as a URI header
				String replaces = android.net.Uri.encode(d.getCallId().getCallId() + ";to-tag=" + d.getRemoteTag()
						+ ";from-tag=" + d.getLocalTag());
				String target = d.getRemoteParty().getURI().toString();
				sendInDialog(call, Request.REFER, "Refer-To", "<" + target + "?Replaces=" + replaces + ">", null, null);
				return 0;
			} catch (Exception e) {
				Log.e(THIS_FILE, "can't merge", e);
				return -1;
			}
		}

		@Override
		public int sendDtmf(int callId, int keyCode) {
			try {
				sendInDialog(requireCall(callId), Request.INFO, null, null, "application/dtmf-relay",
						"Signal=" + dtmfChar(keyCode) + "\r\nDuration=160\r\n");
				return 0;
			} catch (Exception e) {
				Log.e(THIS_FILE, "can't send DTMF", e);
				return -1;
			}
		}

		@Override
		public void setMicrophoneMute(boolean on) {
			// These setters change the device's audio routing and then announce it. Listeners read
			// the result through getCurrentMediaState.
			audioManager.setMicrophoneMute(on);
			mediaChanged();
		}

		@Override
		public void setSpeakerphoneOn(boolean on) {
			audioManager.setSpeakerphoneOn(on);
			mediaChanged();
		}

		@Override
		public void setBluetoothOn(boolean on) {
			audioManager.setBluetoothScoOn(on);
			mediaChanged();
		}

		@Override
		public MediaState getCurrentMediaState() {
			// Read from AudioManager on each call, so it reflects changes made outside this
			// service too.
			MediaState state = new MediaState();
			state.isMicrophoneMute = audioManager.isMicrophoneMute();
			state.isSpeakerphoneOn = audioManager.isSpeakerphoneOn();
			state.isBluetoothScoOn = audioManager.isBluetoothScoOn();
			return state;
		}

		@Override
		public String showCallInfosDialog(int callId) {
			SipCallSession info = requireCall(callId).info;
			// Reports 0 before the call is confirmed. For example, a connectStart of 10000 read at
			// 75500 gives 65 s.
			long seconds = info.connectStart == 0 ? 0 : (SystemClock.elapsedRealtime() - info.connectStart) / 1000;
			return info.remoteContact + "\r\nPCMU/8000" + (info.mediaHasVideo ? ", H264/90000" : "") + "\r\n"
					+ seconds + " s" + (info.isLocalHeld() ? ", on hold" : "");
		}

		@Override
		public String getLocalNatType() {
			// No STUN server is configured, so no NAT type is detected.
			return "";
		}

		@Override
		public void startRecording(int callId, int way) {
			Call call = requireCall(callId);
			// Only the flag changes and is broadcast; no audio is captured here.
			call.info.recording = true;
			callChanged(call, false);
		}

		@Override
		public void stopRecording(int callId) {
			Call call = requireCall(callId);
			call.info.recording = false;
			callChanged(call, false);
		}

		@Override
		public void updateCallOptions(int callId, Bundle options) {
			Call call = requireCall(callId);
			try {
				// Keeps the current hold state and asks for the video setting in the options.
				reInvite(call, call.info.isLocalHeld(), options.getBoolean("opt_call_video"));
			} catch (Exception e) {
				Log.e(THIS_FILE, "can't change video", e);
			}
		}

		@Override
		public void zrtpSASVerified(int callId) {
			Call call = requireCall(callId);
			// Only the flag changes and is broadcast.
			call.info.sasVerified = true;
			callChanged(call, false);
		}

		@Override
		public void zrtpSASRevoke(int callId) {
			Call call = requireCall(callId);
			call.info.sasVerified = false;
			callChanged(call, false);
		}

		@Override
		public void adjustVolume(SipCallSession callInfo, int direction, int flags) {
			// direction is ADJUST_RAISE (1) or ADJUST_LOWER (-1): one step within the stream's range
			int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
			// For example, with a maximum of 5 and volume 5, raising gives 6, which is clamped to
			// 5. Lowering from 0 gives -1, which becomes 0.
			int volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + direction;
			audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, Math.max(0, Math.min(volume, max)), flags);
		}
	};
}
