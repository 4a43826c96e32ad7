/*
 * Starts the three stand-in servers (web, call, SIP) on this machine; as a program, also the
 * operator's console: push content into a session, call the app, hang up.
 */
package com.quavador.standin;

import com.quavador.anzuo.util.Constant;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class StandIns {
	public static final int SIP_PORT = 5060;

	public final WebServer web;
	public final CallServer call;
	public final SipServer sip;

	/** hostSetting is what evcs.host holds: "address" or "address:webport". */
	public StandIns(String hostSetting, int callPort) throws Exception {
		String host = hostSetting.split(":")[0];
		int webPort = hostSetting.contains(":") ? Integer.parseInt(hostSetting.split(":")[1]) : 80;
		web = new WebServer(host, webPort);
		call = new CallServer(host, callPort, web, host, SIP_PORT);
		sip = new SipServer(host, SIP_PORT, call);
	}

	public static void main(String[] args) throws Exception {
		StandIns s = new StandIns(System.getProperty("evcs.host", "127.0.0.1:8769"), Constant.VCS_POST);
		System.out.println("stand-ins up; commands: sessions | text|url|image SESSION CONTENT | call VOIPNO | hangup");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] w = line.trim().split("\\s+", 3);
			try {
				switch (w[0]) {
				case "sessions":
					s.call.sessions.values().forEach(x -> System.out.println(x.id + " " + x.accessCode + " " + x.voipNo));
					break;
				case "text":
				case "url":
				case "image":
					s.call.push(w[1], w[0].equals("text") ? Constant.PT_TEXT : w[0].equals("url") ? Constant.PT_URL : Constant.PT_PHOTO, w[2]);
					break;
				case "call":
					s.sip.callUser(w[1]);
					break;
				case "hangup":
					s.sip.hangUp();
					break;
				default:
					System.out.println("?");
				}
			} catch (Exception e) {
				System.out.println(e);
			}
		}
	}
}
