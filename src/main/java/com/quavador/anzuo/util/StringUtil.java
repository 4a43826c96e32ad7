package com.quavador.anzuo.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class StringUtil {

	/** One JSON object from parallel key and value arrays. */
	public static String getJsonString(String[] keys, String[] values) {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < keys.length; i++) {
				json.put(keys[i], values[i] == null ? "" : values[i]);
			}
		} catch (JSONException e) {
			Debug.Log("StringUtil", e.toString());
		}
		return json.toString();
	}

	/** The text as a JSON object, or null when it is none. */
	public static JSONObject getJsonObject(String text) {
		if (text == null) {
			return null;
		}
		try {
			return new JSONObject(text.trim());
		} catch (JSONException e) {
			return null;
		}
	}

	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/** The IMEI where the platform gives it to this app, else the device's Android ID. */
	@SuppressWarnings("deprecation")
	public static String getDeviceID(Context context) {
		String id = null;
		try {
			id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {
			Debug.Log("StringUtil", "no IMEI: " + e.getMessage());
		}
		if (id == null || id.isEmpty()) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id == null ? "" : id;
	}

	/** The hardware address of the interface that holds this device's IP address. */
	public static String getLocalMacAddressFromIp(Context context) {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				if (ni.isLoopback() || !ni.isUp() || mac == null || mac.length == 0) {
					continue;
				}
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress()) {
						StringBuilder text = new StringBuilder();
						for (byte b : mac) {
							text.append(text.length() > 0 ? ":" : "").append(String.format("%02X", b));
						}
						return text.toString();
					}
				}
			}
		} catch (Exception e) {
			Debug.Log("StringUtil", e.toString());
		}
		return "";
	}
}
