/*
 * Starts the camera app with its output set to a file under UploadUtil's root path. Once a photo
 * is taken, a worker thread uploads that file to Constant.RequestURL. The reply must be
 * "1|<path>"; only then is the path returned in the "result" extra with RESULT_OK, and in every
 * other case the activity just finishes.
 */
package com.quavador.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.quavador.anzuo.util.Constant;
import com.quavador.anzuo.util.UploadUtil;

import java.io.File;

/**
 * Takes a picture with the camera app, uploads it (UpLoad.aspx) and returns in "result" the path
 * that the server answered, for the web page.
 */
public class CameraCallActivity extends Activity {
	private static final int TAKE_PICTURE = 1;
	private File photo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The file name is the same each time, so each new photo overwrites the previous one.
		photo = new File(UploadUtil.getRootPath(this), "camera_call.jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		startActivityForResult(intent, TAKE_PICTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			finish();
			return;
		}
		new Thread() {
			@Override
			public void run() {
				String reply = UploadUtil.uploadFile(photo, Constant.RequestURL);
				// The pipe is escaped because split takes a regex. For example, "1|/img/a.jpg"
				// gives ["1", "/img/a.jpg"], while "0" or a reply with a second pipe fails the
				// length check below.
				String[] parts = reply == null ? new String[0] : reply.split("\\|");
				if (parts.length == 2 && parts[0].equals("1")) {
					setResult(RESULT_OK, new Intent().putExtra("result", parts[1]));
				}
				finish();
			}
		}.start();
	}
}
