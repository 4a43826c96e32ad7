/*
 * Uploads a bitmap or a file as one multipart/form-data part and returns the server's reply text,
 * or null on any failure. Both uploadFile overloads first turn their input into a byte array in
 * memory. They then hand it to upload, which writes the boundary-framed part and reads the answer
 * through NetManagement.readReply. getRootPath and getFileCache resolve the local paths of such
 * files.
 */
package com.quavador.anzuo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/** Multipart uploads to UpLoad.aspx and UpLoadUserImage.aspx, which answer "1|path" on success. */
public class UploadUtil {

	/**
	 * Returns the external storage root when it is mounted, else the app's internal files
	 * directory.
	 */
	public static String getRootPath(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return context.getFilesDir().getAbsolutePath();
	}

	/** The server's reply text, or null when the upload failed. */
	public static String uploadFile(Bitmap bitmap, String url) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The bitmap is compressed to JPEG at quality 90 in memory and always sent under the name
		// image.jpg.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return upload(out.toByteArray(), "image.jpg", url);
	}

	public static String uploadFile(File file, String url) {
		try {
			// The whole file is read into memory before anything is sent.
			InputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			return upload(out.toByteArray(), file.getName(), url);
		} catch (Exception e) {
			Debug.Log("UploadUtil", e.toString());
			return null;
		}
	}

	public static File getFileCache(String uriText) {
		return new File(Uri.parse(uriText).getPath());
	}

	private static String upload(byte[] data, String fileName, String url) {
		// A random UUID serves as the boundary, so it is unlikely to occur inside the data.
		String boundary = UUID.randomUUID().toString();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(FDConstants.CONNECTION_TIMEOUT);
			conn.setReadTimeout(FDConstants.CONNECTION_TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			// The single part uses the field name "file" and the caller's file name. After the
			// data, a CRLF and "--boundary--" close the body.
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			out.write(data);
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
			return NetManagement.readReply(conn);
		} catch (Exception e) {
			Debug.Log("UploadUtil", e.toString());
			return null;
		}
	}
}
