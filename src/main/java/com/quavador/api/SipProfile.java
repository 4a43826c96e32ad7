/*
 * Maps one row of DBProvider's accounts table to fields and back. The Cursor constructor reads
 * each column by name, and getDbContentValues writes the same columns for an insert.
 */
package com.quavador.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

/** A SIP account as DBProvider stores it. */
public class SipProfile {
	public static final Uri ACCOUNT_URI = Uri.parse("content://com.quavador.db/accounts");
	public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://com.quavador.db/accounts/");

	/**
	 * -1 means the account has not been stored yet.
	 */
	public long id = -1;
	public boolean active = true;
	public String display_name;
	public String acc_id;
	public String reg_uri;
	/**
	 * Stored as a single "|"-joined proxy column.
	 */
	public String[] proxies;
	public String realm;
	public String username;
	/**
	 * SipService passes this as the digest password.
	 */
	public String data;
	public String scheme;
	public int datatype;
	public int transport;
	public boolean use_rfc5626 = true;
	public String rfc5626_instance_id;

	public SipProfile() {
	}

	/**
	 * The cursor must include every column that is read here, as ACCOUNT_FULL_PROJECTION does.
	 * Otherwise getColumnIndexOrThrow throws IllegalArgumentException. Boolean columns are read as
	 * true only when they hold 1.
	 */
	public SipProfile(Cursor c) {
		id = c.getLong(c.getColumnIndexOrThrow("id"));
		active = c.getInt(c.getColumnIndexOrThrow("active")) == 1;
		display_name = c.getString(c.getColumnIndexOrThrow("display_name"));
		acc_id = c.getString(c.getColumnIndexOrThrow("acc_id"));
		reg_uri = c.getString(c.getColumnIndexOrThrow("reg_uri"));
		String proxy = c.getString(c.getColumnIndexOrThrow("proxy"));
		// For example, "sip:a|sip:b" becomes two entries, and an empty or null column gives null
		// rather than an empty array.
		proxies = TextUtils.isEmpty(proxy) ? null : proxy.split("\\|");
		realm = c.getString(c.getColumnIndexOrThrow("realm"));
		username = c.getString(c.getColumnIndexOrThrow("username"));
		data = c.getString(c.getColumnIndexOrThrow("data"));
		scheme = c.getString(c.getColumnIndexOrThrow("scheme"));
		datatype = c.getInt(c.getColumnIndexOrThrow("datatype"));
		transport = c.getInt(c.getColumnIndexOrThrow("transport"));
		use_rfc5626 = c.getInt(c.getColumnIndexOrThrow("use_rfc5626")) == 1;
		rfc5626_instance_id = c.getString(c.getColumnIndexOrThrow("rfc5626_instance_id"));
	}

	public ContentValues getDbContentValues() {
		ContentValues v = new ContentValues();
		// The id is left out while it is -1, so the table's AUTOINCREMENT key assigns a new one.
		if (id != -1) {
			v.put("id", id);
		}
		v.put("active", active ? 1 : 0);
		v.put("display_name", display_name);
		v.put("acc_id", acc_id);
		v.put("reg_uri", reg_uri);
		// The inverse of the split in the Cursor constructor: {"sip:a","sip:b"} is stored as
		// "sip:a|sip:b".
		v.put("proxy", proxies == null ? null : TextUtils.join("|", proxies));
		v.put("realm", realm);
		v.put("username", username);
		v.put("data", data);
		v.put("scheme", scheme);
		v.put("datatype", datatype);
		v.put("transport", transport);
		v.put("use_rfc5626", use_rfc5626 ? 1 : 0);
		v.put("rfc5626_instance_id", rfc5626_instance_id);
		return v;
	}
}
