package com.quavador.api;

import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipUri {
	// "Display name" <sip:user@host>  or  sip:user@host
	private static final Pattern CONTACT = Pattern.compile("^\\s*(?:\"?([^\"<]*?)\"?\\s*)?<?sips?:([^@>;]+)(?:@[^>]*)?>?.*$");

	/** The user part escaped as RFC 3261 allows it in a SIP URI. */
	public static String encodeUser(String user) {
		return Uri.encode(user, "&=+$,;?/-_.!~*'()");
	}

	/** The display name where the contact has one, else its user part. */
	public static String getDisplayedSimpleContact(String uri) {
		Matcher m = CONTACT.matcher(uri);
		if (!m.matches()) {
			return uri;
		}
		String name = m.group(1);
		return name != null && !name.trim().isEmpty() ? name.trim() : Uri.decode(m.group(2));
	}
}
