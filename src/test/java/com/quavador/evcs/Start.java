/*
 * Opens SipHome through Host and waits until the service grid holds at least one child. It then
 * prints what the screen shows: the URL last loaded into the home-info WebView, the non-empty text
 * of every visible view, and the class name of the activity on top. It also draws the window's
 * decor view into a bitmap and saves it as a PNG under target.
 */
package com.quavador.evcs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavador.ui.ServiceComponent;
import com.quavador.ui.SipHome;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start (see README): the stand-in servers and SipHome under Robolectric; prints
 * what the home screen shows once it has filled, and writes its picture to target/siphome.png.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void run() throws Exception {
		SipHome home = Host.start(SipHome.class);
		ServiceComponent grid = (ServiceComponent) home.findViewById(R.id.service_component);
		// Printing or drawing before the grid has children would leave its tiles out of both the
		// text and the picture.
		Host.waitFor("the service grid", () -> grid.getChildCount() > 0);
		System.out.println("home page: " + shadowOf((android.webkit.WebView) home.findViewById(R.id.home_info)).getLastLoadedUrl());
		View screen = home.getWindow().getDecorView();
		print(screen);
		// The bitmap takes the decor view's laid-out size, and under the native graphics mode the
		// draw below produces real pixels.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File png = new File("target/siphome.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + png.getAbsolutePath());
		System.out.println("on top now: " + Host.top().getClass().getSimpleName());
	}

	/**
	 * Walks the tree depth first; an invisible or gone view is skipped together with its whole
	 * subtree.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
