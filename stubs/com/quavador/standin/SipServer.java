/*
 * Stand-in for the SIP server (no such server can be had here), through JAIN-SIP: a registrar with
 * digest for the accounts that the call stand-in hands out, and the far end of VoIP calls. It
 * answers the service numbers (Perfix + AccessCode), takes hold, resume, video, transfer, DTMF and
 * BYE, and lets an operator call the app and hang up. What it sees goes to events.
 */
package com.quavador.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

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
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import gov.nist.javax.sip.clientauthutils.DigestServerAuthenticationHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class SipServer implements SipListener {
	private static final String REALM = "evcs";

	private final String host;
	private final int port;
	private final CallServer callServer;
	private final SipProvider provider;
	private final AddressFactory addressFactory;
	private final HeaderFactory headerFactory;
	private final MessageFactory messageFactory;
	private final DigestServerAuthenticationHelper digest;
	/** Passwords by VoIP number, and where each registered number can be reached. */
	public final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
	public final Map<String, String> bindings = new ConcurrentHashMap<String, String>();
	public final List<String> events = new CopyOnWriteArrayList<String>();
	private volatile ClientTransaction operatorInvite;
	/** The service numbers ring this long before the operator answers, as a person does. */
	static final long RING_MILLIS = 1000;
	/** Calls ringing at the far end, by Call-ID. */
	private final Map<String, ServerTransaction> ringing = new ConcurrentHashMap<String, ServerTransaction>();
	private final Timer timer = new Timer("sip-stand-in ring", true);

	public SipServer(String host, int port, CallServer callServer) throws Exception {
		this.host = host;
		this.port = port;
		this.callServer = callServer;
		callServer.setSipServer(this);
		SipFactory factory = SipFactory.getInstance();
		factory.setPathName("gov.nist");
		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", "sip-stand-in-" + port);
		addressFactory = factory.createAddressFactory();
		headerFactory = factory.createHeaderFactory();
		messageFactory = factory.createMessageFactory();
		javax.sip.SipStack stack = factory.createSipStack(properties);
		provider = stack.createSipProvider(stack.createListeningPoint(host, port, ListeningPoint.UDP));
		provider.addSipListener(this);
		stack.start();
		digest = new DigestServerAuthenticationHelper();
	}

	public void addAccount(String user, String password) {
		accounts.put(user, password);
	}

	public void removeAccount(String user) {
		accounts.remove(user);
		bindings.remove(user);
	}

	private void event(String text) {
		events.add(text);
		System.out.println("[sip] " + text);
	}

	private static String user(javax.sip.address.URI uri) {
		return ((SipURI) uri).getUser();
	}

	/**
	 * A digest challenge (407, as JAIN-SIP's digest helper words it) for a request without valid
	 * credentials; true when it may go on.
	 */
	private boolean authorized(Request request, ServerTransaction tx) throws Exception {
		// REGISTER is challenged here as well: a missing Proxy-Authorization header gets 407. A
		// registrar under the SIP standard answers 401 and reads the Authorization header instead.
		AuthorizationHeader auth = (AuthorizationHeader) request.getHeader(ProxyAuthorizationHeader.NAME);
		String password = auth == null ? null : accounts.get(auth.getUsername());
		if (password != null && digest.doAuthenticatePlainTextPassword(request, password)) {
			return true;
		}
		if (auth != null) {
			event("FORBIDDEN " + auth.getUsername());
			tx.sendResponse(messageFactory.createResponse(Response.FORBIDDEN, request));
			return false;
		}
		Response challenge = messageFactory.createResponse(Response.PROXY_AUTHENTICATION_REQUIRED, request);
		digest.generateChallenge(headerFactory, challenge, REALM);
		tx.sendResponse(challenge);
		return false;
	}

	private String sdp(boolean hold, boolean video, boolean zrtp) {
		String direction = hold ? "a=recvonly\r\n" : "a=sendrecv\r\n";
		// The media lines are fixed: audio is always port 5000 with PCMU, and video is always port
		// 5002 with H264, whatever the offer named, and nothing here sends or receives RTP on
		// them. A real far end would stream the media it answers with. The zrtp-hash is a clock
		// value, not the hash of a ZRTP Hello message.
		String body = "v=0\r\no=standin 1 1 IN IP4 " + host + "\r\ns=call\r\nc=IN IP4 " + host + "\r\nt=0 0\r\n"
				+ "m=audio 5000 RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\n" + direction
				+ (zrtp ? "a=zrtp-hash:1.10 " + Long.toHexString(System.nanoTime()) + "\r\n" : "");
		return video ? body + "m=video 5002 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n" + direction : body;
	}

	private Response answer(Request request, int status, String body) throws Exception {
		Response response = messageFactory.createResponse(status, request);
		ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
		if (to.getTag() == null) {
			// one tag for all the responses of a call
			to.setTag("si" + Integer.toHexString(request.getHeader(CallIdHeader.NAME).hashCode()));
		}
		SipURI contact = addressFactory.createSipURI(user(request.getRequestURI()), host);
		contact.setPort(port);
		response.addHeader(headerFactory.createContactHeader(addressFactory.createAddress(contact)));
		if (body != null) {
			response.setContent(body, headerFactory.createContentTypeHeader("application", "sdp"));
		}
		return response;
	}

	private void answerAfterRing(final Request invite, final ServerTransaction tx, final String sdp) {
		final String callId = ((CallIdHeader) invite.getHeader(CallIdHeader.NAME)).getCallId();
		ringing.put(callId, tx);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					if (ringing.remove(callId, tx)) {
						tx.sendResponse(answer(invite, Response.OK, sdp));
					}
				} catch (Exception e) {
					event("can't answer: " + e);
				}
			}
		}, RING_MILLIS);
	}

	/** The service that a dialled number (Perfix + AccessCode) reaches, or null. */
	private static JSONObject service(String number) throws Exception {
		JSONArray services = WebServer.services();
		for (int i = 0; i < services.length(); i++) {
			JSONObject s = services.getJSONObject(i);
			if (number.equals(s.getString("Perfix") + s.getString("AccessCode"))) {
				return s;
			}
		}
		return null;
	}

	@Override
	public void processRequest(RequestEvent event) {
		Request request = event.getRequest();
		String method = request.getMethod();
		try {
			if (Request.ACK.equals(method)) {
				return;
			}
			ServerTransaction tx = event.getServerTransaction() != null ? event.getServerTransaction()
					: provider.getNewServerTransaction(request);
			String body = request.getRawContent() == null ? "" : new String(request.getRawContent());
			String from = user(((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI());
			boolean inDialog = ((ToHeader) request.getHeader(ToHeader.NAME)).getTag() != null;
			switch (method) {
			case Request.REGISTER:
				if (authorized(request, tx)) {
					ExpiresHeader expires = (ExpiresHeader) request.getHeader(ExpiresHeader.NAME);
					ContactHeader contact = (ContactHeader) request.getHeader(ContactHeader.NAME);
					if (expires != null && expires.getExpires() == 0) {
						bindings.remove(from);
						event("UNREGISTER " + from);
					} else {
						bindings.put(from, contact.getAddress().getURI().toString());
						event("REGISTER " + from);
					}
					Response ok = messageFactory.createResponse(Response.OK, request);
					// The expiry requested is echoed back and the binding never lapses by itself.
					// A registrar under the SIP standard lists the current Contact bindings in its
					// 200 and drops each one once its expiry passes.
					ok.addHeader(headerFactory.createExpiresHeader(expires == null ? 3600 : expires.getExpires()));
					tx.sendResponse(ok);
				}
				break;
			case Request.INVITE:
				// Any INVITE with a To tag gets 200, without credentials and without checking that
				// such a dialog exists. The SIP standard answers a request for an unknown dialog
				// with 481.
				if (inDialog) {
					boolean hold = body.contains("a=sendonly");
					boolean video = body.contains("m=video");
					event((hold ? "HOLD " : "RESUME ") + from + (video ? " VIDEO" : ""));
					tx.sendResponse(answer(request, Response.OK, sdp(hold, video, false)));
				} else if (authorized(request, tx)) {
					String number = user(request.getRequestURI());
					JSONObject service = service(number);
					if (service == null) {
						event("NOT FOUND " + number);
						tx.sendResponse(messageFactory.createResponse(Response.NOT_FOUND, request));
						return;
					}
					event("INVITE " + number + " from " + from);
					tx.sendResponse(answer(request, Response.RINGING, null));
					callServer.voipCallArrived(from);
					answerAfterRing(request, tx, sdp(false, body.contains("m=video"), service.optBoolean("Zrtp")));
				}
				break;
			case Request.CANCEL:
				tx.sendResponse(messageFactory.createResponse(Response.OK, request));
				ServerTransaction invite = ringing.remove(((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId());
				if (invite != null) {
					invite.sendResponse(answer(invite.getRequest(), Response.REQUEST_TERMINATED, null));
				}
				event("CANCEL " + from);
				break;
			// BYE gets 200 for any dialog or none, where the SIP standard gives 481 for a dialog
			// that does not exist.
			case Request.BYE:
				tx.sendResponse(messageFactory.createResponse(Response.OK, request));
				event("BYE " + from);
				break;
			case Request.REFER:
				tx.sendResponse(messageFactory.createResponse(Response.ACCEPTED, request));
				event("REFER " + from + " " + request.getHeader("Refer-To").toString().replaceFirst("^Refer-To:\\s*", "").trim());
				break;
			case Request.INFO:
				tx.sendResponse(messageFactory.createResponse(Response.OK, request));
				event("DTMF " + body.replaceAll("(?s).*Signal=(\\S).*", "$1"));
				break;
			// Any other method, OPTIONS and SUBSCRIBE among them, gets 200 OK. The SIP standard
			// answers a method a server does not support with 405 or 501.
			default:
				tx.sendResponse(messageFactory.createResponse(Response.OK, request));
			}
		} catch (Exception e) {
			event("ERROR " + method + " " + e);
		}
	}

	/** The operator calls a registered VoIP number. */
	public void callUser(String user) throws Exception {
		String contact = bindings.get(user);
		if (contact == null) {
			throw new IllegalStateException(user + " is not registered");
		}
		Address from = addressFactory.createAddress("sip:operator@" + host + ":" + port);
		Address to = addressFactory.createAddress("sip:" + user + "@" + host);
		List<ViaHeader> via = new ArrayList<ViaHeader>();
		via.add(headerFactory.createViaHeader(host, port, ListeningPoint.UDP, null));
		Request invite = messageFactory.createRequest(addressFactory.createURI(contact), Request.INVITE,
				provider.getNewCallId(), headerFactory.createCSeqHeader(1L, Request.INVITE),
				headerFactory.createFromHeader(from, "op" + Long.toHexString(System.nanoTime())),
				headerFactory.createToHeader(to, null), via, headerFactory.createMaxForwardsHeader(70));
		SipURI self = addressFactory.createSipURI("operator", host);
		self.setPort(port);
		invite.addHeader(headerFactory.createContactHeader(addressFactory.createAddress(self)));
		invite.setContent(sdp(false, false, false), headerFactory.createContentTypeHeader("application", "sdp"));
		operatorInvite = provider.getNewClientTransaction(invite);
		operatorInvite.sendRequest();
		event("CALLING " + user);
	}

	/** The operator hangs up the call that callUser placed. */
	public void hangUp() throws Exception {
		Dialog dialog = operatorInvite.getDialog();
		if (javax.sip.DialogState.CONFIRMED.equals(dialog.getState())) {
			dialog.sendRequest(provider.getNewClientTransaction(dialog.createRequest(Request.BYE)));
		} else {
			provider.getNewClientTransaction(operatorInvite.createCancel()).sendRequest();
		}
		event("HANG UP");
	}

	@Override
	public void processResponse(ResponseEvent event) {
		Response response = event.getResponse();
		int status = response.getStatusCode();
		String method = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod();
		try {
			if (!Request.INVITE.equals(method) || status < 180) {
				return;
			}
			if (status < 200) {
				event("RINGING");
			} else if (status < 300) {
				Dialog dialog = event.getDialog();
				dialog.sendAck(dialog.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber()));
				event("ANSWERED");
			} else {
				event("DECLINED " + status);
			}
		} catch (Exception e) {
			event("ERROR " + status + " " + e);
		}
	}

	@Override
	public void processTimeout(TimeoutEvent event) {
		event("TIMEOUT");
	}

	@Override
	public void processIOException(IOExceptionEvent event) {
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent event) {
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent event) {
	}
}
