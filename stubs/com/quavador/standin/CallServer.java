/*
 * Stand-in for the call server (no such server can be had here): the framed TCP protocol of
 * messageBase/messageSpec (int length+4, int type, int sno, int status, UTF-8 JSON), with the
 * sessions it keeps, the VoIP accounts it hands out, and an operator's side to push content.
 */
package com.quavador.standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallServer {
	static final int PING = 0, RECONNENT = 1, RECONNENTRES = 2, CALLSTART = 3, CALLSTARTRES = 4, CALLEND = 5,
			CALLENDRES = 6, MESSAGE = 7, MESSAGERES = 8, CALLINGNOTIFY = 9, CALLINGNOTIFYREG = 10;

	public static class Session {
		public final String id;
		public final String phone;
		public final String accessCode;
		public final int sessionType;
		public String voipNo;
		volatile Connection connection;
		volatile long lostAt;

		public boolean isConnected() {
			return connection != null;
		}

		Session(String id, String phone, String accessCode, int sessionType) {
			this.id = id;
			this.phone = phone;
			this.accessCode = accessCode;
			this.sessionType = sessionType;
		}
	}

	private final WebServer web;
	private final String sipHost;
	private final int sipPort;
	private SipServer sip;
	private final ServerSocket server;
	public final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	/** Every frame the app sent, as "TYPE status json". */
	public final List<String> received = new CopyOnWriteArrayList<String>();
	/** The oldest app version that the server takes. */
	public volatile String minVersion = "1.0";
	/**
	 * A session whose connection closed without CALLEND ends when no RECONNENT comes within this:
	 * three missed pings of the app's 10 seconds.
	 */
	public volatile long sessionTimeoutMillis = 30000;
	private final Timer timer = new Timer("call-stand-in sessions", true);
	private int nextSession = 1;
	private int nextVoip = 7001;
	private int nextSno = 1;

	public CallServer(String host, int port, WebServer web, String sipHost, int sipPort) throws IOException {
		this.web = web;
		this.sipHost = sipHost;
		this.sipPort = sipPort;
		server = new ServerSocket(port, 50, InetAddress.getByName(host));
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					new Connection(server.accept()).start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "call-stand-in");
		accept.setDaemon(true);
		accept.start();
	}

	void setSipServer(SipServer sip) {
		this.sip = sip;
	}

	public void stop() throws IOException {
		server.close();
	}

	/** What an operator sends into a session: Type 0 text, 1 URL, 3 image path. */
	public void push(String sessionId, int type, String content) throws Exception {
		Session s = sessions.get(sessionId);
		s.connection.send(MESSAGE, nextSno(), 0,
				new JSONObject().put("SessionID", sessionId).put("Type", type).put("Content", content));
	}

	/** The network drops the session's connection; with forget, the server loses the session too. */
	public void drop(String sessionId, boolean forget) throws IOException {
		Session s = forget ? sessions.remove(sessionId) : sessions.get(sessionId);
		s.connection.socket.close();
	}

	/** Ends the session: its VoIP account goes with it. */
	private void end(Session s) {
		if (s.voipNo != null && sip != null) {
			sip.removeAccount(s.voipNo);
		}
	}

	/** The session's connection closed: unless it reconnects in time, the session ends. */
	private void lost(final Session s) {
		final long lostAt = System.nanoTime();
		s.lostAt = lostAt;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (s.connection == null && s.lostAt == lostAt && sessions.remove(s.id, s)) {
					end(s);
					System.out.println("[call] session " + s.id + " ended: no RECONNENT");
				}
			}
		}, sessionTimeoutMillis);
	}

	/** The SIP stand-in saw this session's VoIP call arrive. */
	void voipCallArrived(String voipNo) {
		for (Session s : sessions.values()) {
			if (voipNo.equals(s.voipNo) && s.connection != null) {
				s.connection.notifyCalling();
			}
		}
	}

	private synchronized int nextSno() {
		return nextSno++;
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\D+"), y = b.split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
			int q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
			if (p != q) {
				return p - q;
			}
		}
		return 0;
	}

	private class Connection extends Thread {
		private final Socket socket;
		private final DataOutputStream out;

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			// One write a frame: the app reads a frame's body with a single read.
			out = new DataOutputStream(new java.io.BufferedOutputStream(socket.getOutputStream()));
			setDaemon(true);
		}

		synchronized void send(int type, int sno, int status, JSONObject json) throws IOException {
			byte[] body = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
			out.writeInt(body.length + 16);
			out.writeInt(type);
			out.writeInt(sno);
			out.writeInt(status);
			out.write(body);
			out.flush();
		}

		void notifyCalling() {
			try {
				send(CALLINGNOTIFY, nextSno(), 1, null);
			} catch (IOException e) {
				System.out.println("[call] can't notify: " + e);
			}
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					byte[] frame = new byte[in.readInt() - 4];
					in.readFully(frame);
					DataInputStream f = new DataInputStream(new java.io.ByteArrayInputStream(frame));
					int type = f.readInt(), sno = f.readInt(), status = f.readInt();
					String text = new String(frame, 12, frame.length - 12, StandardCharsets.UTF_8);
					received.add(type + " " + status + " " + text);
					handle(type, sno, text.isEmpty() ? new JSONObject() : new JSONObject(text));
				}
			} catch (Exception e) {
				// the app closed the connection
			} finally {
				for (Session s : sessions.values()) {
					if (s.connection == this) {
						s.connection = null;
						lost(s);
					}
				}
			}
		}

		private void handle(int type, int sno, JSONObject json) throws Exception {
			switch (type) {
			case PING:
				send(PING, sno, 0, null);
				break;
			case CALLSTART:
				callStart(sno, json);
				break;
			case RECONNENT: {
				Session s = sessions.get(json.optString("SessionID"));
				if (s != null) {
					s.connection = this;
				}
				send(RECONNENTRES, sno, s != null ? 1 : 2, null);
				break;
			}
			case CALLEND: {
				Session s = sessions.remove(json.optString("SessionID"));
				if (s != null) {
					end(s);
				}
				send(CALLENDRES, sno, 1, null);
				break;
			}
			case MESSAGE:
				System.out.println("[call] from the app: " + json);
				send(MESSAGERES, sno, 1, null);
				break;
			default:
				// MESSAGERES and CALLINGNOTIFYREG are acknowledgements: kept in received only.
				break;
			}
		}

		private void callStart(int sno, JSONObject json) throws Exception {
			String accessCode = json.optString("AccessCode");
			String phone = json.optString("Phone");
			int status = 1;
			boolean served = false;
			JSONArray services = WebServer.services();
			for (int i = 0; i < services.length(); i++) {
				served |= services.getJSONObject(i).getString("AccessCode").equals(accessCode);
			}
			boolean busy = false;
			for (Session s : sessions.values()) {
				busy |= !phone.isEmpty() && s.phone.equals(phone);
			}
			if (!web.users.containsKey(json.optString("UserID"))) {
				status = 3;
			} else if (compareVersions(json.optString("Version"), minVersion) < 0) {
				status = 4;
			} else if (!served) {
				status = 9;
			} else if (busy) {
				status = 2;
			}
			if (status != 1) {
				send(CALLSTARTRES, sno, status, new JSONObject());
				return;
			}
			Session s;
			synchronized (CallServer.this) {
				s = new Session("S" + (nextSession++), phone, accessCode, json.optInt("SessionType", 1));
			}
			s.connection = this;
			sessions.put(s.id, s);
			JSONObject res = new JSONObject().put("SessionID", s.id);
			if (s.sessionType == 0 && sip != null) {
				synchronized (CallServer.this) {
					s.voipNo = String.valueOf(nextVoip++);
				}
				String pwd = Long.toHexString(Double.doubleToLongBits(Math.random()));
				sip.addAccount(s.voipNo, pwd);
				res.put("VoipNo", s.voipNo).put("Pwd", pwd).put("VoipIP", sipHost).put("VoipPort", String.valueOf(sipPort));
			}
			send(CALLSTARTRES, sno, 1, res);
			System.out.println("[call] session " + s.id + " for " + accessCode);
			if (s.sessionType != 0) {
				// The phone dials the access code itself; the call centre sees it arrive.
				notifyCalling();
			}
		}
	}
}
