/*
 * Checks a web server for a newer nightly build and, when one exists, returns a Runnable that
 * offers it in a dialog. getUpdaterPopup downloads a JSON object holding version and url and
 * records the time of the check. It then compares the revision parsed from the server's version
 * with the installed one. The dialog's positive button opens the url; its negative button sets the
 * ignore flag, which ignoreCheckByUser reads back from the shared preferences along with
 * lastCheck.
 */
package com.quavador.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.quavador.anzuo.util.Constant;
import com.quavador.anzuo.util.StringUtil;
import com.quavador.evcs.R;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Update check for nightly builds (version names such as "1.0-r12-nightly"): asks the web server
 * for the newest build and offers it when its revision is higher.
 */
public class NightlyUpdater {
	private static final String THIS_FILE = "NightlyUpdater";
	private static final String LAST_CHECK = "nightly_last_check";
	private static final String IGNORE = "nightly_ignore";
	public static final String LATEST_URL = Constant.DOWNHOST + "nightly/latest.json";

	private final Context context;
	private final PreferencesProviderWrapper prefs;

	public NightlyUpdater(Context context) {
		this.context = context;
		prefs = new PreferencesProviderWrapper(context);
	}

	public static boolean isNightlyBuild(Context context) {
		return StringUtil.getVersion(context).endsWith("-nightly");
	}

	public boolean ignoreCheckByUser() {
		return prefs.getPreferenceBooleanValue(IGNORE);
	}

	public long lastCheck() {
		return prefs.getPreferenceLongValue(LAST_CHECK);
	}

	/**
	 * Takes the first digits after "-r", so "1.0-r12-nightly" gives 12; a version without that
	 * pattern counts as revision 0.
	 */
	private static int revision(String version) {
		Matcher m = Pattern.compile("-r(\\d+)").matcher(version);
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}

	/** Asks the server; a popup launcher when a newer build exists, else null. */
	public UpdaterPopupLauncher getUpdaterPopup(boolean fromUser) {
		try {
			// The network I/O runs on the calling thread, so this method must be called off the
			// main thread.
			InputStream in = new URL(LATEST_URL).openStream();
			// The \A delimiter makes next() return the whole stream as one string.
			JSONObject latest = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			in.close();
			// The check time is saved as soon as the JSON parses, before its fields are read; a
			// missing field still throws into the catch, and the method returns null.
			prefs.setPreferenceLongValue(LAST_CHECK, System.currentTimeMillis());
			String version = latest.getString("version");
			// The comparison is strictly greater, so an equal revision, or a server version with
			// no -r number, offers nothing.
			if (revision(version) > revision(StringUtil.getVersion(context))) {
				return new UpdaterPopupLauncher(version, latest.getString("url"));
			}
		} catch (Exception e) {
			Log.w(THIS_FILE, "update check failed", e);
		}
		return null;
	}

	public class UpdaterPopupLauncher implements Runnable {
		private final String version;
		private final String url;

		UpdaterPopupLauncher(String version, String url) {
			this.version = version;
			this.url = url;
		}

		@Override
		public void run() {
			new AlertDialog.Builder(context).setTitle(R.string.update_available).setMessage(version)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							prefs.setPreferenceBooleanValue(IGNORE, true);
						}
					}).show();
		}
	}
}
