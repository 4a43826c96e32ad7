/*
 * Sends form-encoded POST requests on a worker thread and reports the outcome to a caller's
 * Handler. getString may first show a cancelable progress dialog on the main thread. It then runs
 * post on a new thread, dismisses the dialog, and sends RESULT_OK with the reply text or
 * RESULT_FAIL. post builds the body and opens the connection. readReply, which UploadUtil also
 * uses, reads a 200 reply and yields null for any other status; getString turns that null into
 * RESULT_FAIL.
 */
package com.quavador.anzuo.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts key/value pairs to the web server off the main thread and answers the caller's handler:
 * what=2002 with the reply text in obj, or what=2003 when the request fails.
 */
public class NetManagement {
	public static final int RESULT_OK = 2002;
	public static final int RESULT_FAIL = 2003;

	/**
	 * Used only to show the progress dialog, which appears only when this is an Activity.
	 */
	private final Context context;

	private NetManagement(Context context) {
		this.context = context;
	}

	/**
	 * Each call builds a new instance, so no state is shared between requests.
	 */
	public static NetManagement getNetManagement(Context context) {
		return new NetManagement(context);
	}

	public void getString(final Handler handler, final String[] keys, final String[] values, final String url,
			final String loadingText) {
		// The progress dialog lives on the main thread, whichever thread asks.
		final Handler main = new Handler(Looper.getMainLooper());
		// A one-element array lets the show and dismiss runnables share the dialog reference,
		// which they could not do through a plain local variable.
		final ProgressDialog[] dialog = new ProgressDialog[1];
		if (!TextUtils.isEmpty(loadingText) && context instanceof Activity) {
			main.post(new Runnable() {
				@Override
				public void run() {
					// Showing a dialog for an Activity that is already finishing can fail, so it
					// is skipped there.
					if (!((Activity) context).isFinishing()) {
						// Indeterminate and cancelable; cancelling only closes the dialog and does
						// not stop the request.
						dialog[0] = ProgressDialog.show(context, null, loadingText, true, true);
					}
				}
			});
		}
		new Thread() {
			@Override
			public void run() {
				String reply = null;
				try {
					reply = post(url, keys, values);
				} catch (Exception e) {
					Debug.Log("NetManagement", url + ": " + e);
				}
				// Both posts go through the main looper in order, so the dismiss always runs after
				// the show and finds the dialog if one was made.
				main.post(new Runnable() {
					@Override
					public void run() {
						if (dialog[0] != null) {
							dialog[0].dismiss();
						}
					}
				});
				// An exception or a non-200 reply leaves reply null, and both cases are reported
				// the same way.
				if (reply == null) {
					handler.obtainMessage(RESULT_FAIL).sendToTarget();
				} else {
					handler.obtainMessage(RESULT_OK, reply).sendToTarget();
				}
			}
		}.start();
	}

	static String post(String url, String[] keys, String[] values) throws Exception {
		StringBuilder body = new StringBuilder();
		// Null keys give an empty body, and values must be at least as long as keys. For example,
		// keys {"a","b"} with values {"x y", null} give "a=x+y&b=", because URLEncoder turns a
		// space into "+" and a null value is sent as empty.
		for (int i = 0; keys != null && i < keys.length; i++) {
			if (i > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(keys[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(values[i] == null ? "" : values[i], "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// The connect timeout and the read timeout use the same constant.
			conn.setConnectTimeout(FDConstants.CONNECTION_TIMEOUT);
			conn.setReadTimeout(FDConstants.CONNECTION_TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			return readReply(conn);
		} finally {
			// Runs even when readReply throws, so the connection is released on every path.
			conn.disconnect();
		}
	}

	/** The reply body as UTF-8 text, or null for an HTTP error status. */
	static String readReply(HttpURLConnection conn) throws Exception {
		// Any status other than exactly 200, including other 2xx codes, yields null.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return null;
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// read returns -1 at the end of the stream, which ends the loop.
		for (int n; (n = in.read(buf)) > 0;) {
			bytes.write(buf, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
