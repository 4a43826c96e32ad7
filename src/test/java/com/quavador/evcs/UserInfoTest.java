/*
 * Drives the user-info screen and the screens it opens, each step a click followed by Host.pump so
 * posted work and started activities settle before the check. Each test registers a phone with
 * Host.registered, then reads or changes that account's record on the web server through user(id),
 * so a check can compare what a screen shows with what the server holds. crop walks the camera or
 * gallery request and its answer up to the crop request, which the avatar test answers itself.
 */
package com.quavador.evcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavador.anzuo.util.FDSharedPreferencesUtil;
import com.quavador.anzuo.util.UploadUtil;
import com.quavador.service.SipService;
import com.quavador.standin.WebServer;
import com.quavador.ui.AccountDetails;
import com.quavador.ui.EvcsAbout;
import com.quavador.ui.PlaceholderFragment;
import com.quavador.ui.SipHome;
import com.quavador.ui.UserInfo;
import com.quavador.ui.feedback;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** User info, call mode, avatar, feedback, about and account details. */
@RunWith(HostRunner.class)
public class UserInfoTest {
	/**
	 * Returns the server's live record, so a test can set what the server will answer before a
	 * screen loads it and later read what the app sent.
	 */
	static WebServer.User user(String id) {
		return Host.standIns().web.users.get(id);
	}

	/**
	 * Taps the user-info entry on the home screen and casts whatever activity is then on top; a
	 * ClassCastException means another screen opened.
	 */
	static UserInfo userInfo(String phone, int sessionType) throws Exception {
		SipHome home = CallTest.home();
		home.findViewById(R.id.main_user_info).performClick();
		Host.pump();
		return (UserInfo) Host.top();
	}

	static void click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		Host.pump();
	}

	/**
	 * Depth-first search for a TextView whose whole text equals the given string; views match
	 * whether or not they are visible.
	 */
	static boolean shows(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return true;
		}
		for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
			if (shows(((android.view.ViewGroup) root).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void nicknameCallModeAndRegisterLink() throws Exception {
		String id = Host.registered("13500000050", 1);
		// Set before the screen opens, so its load returns this name.
		user(id).displayName = "Ann";
		UserInfo info = userInfo("13500000050", 1);
		TextView register = (TextView) info.findViewById(R.id.info_register);
		Host.waitFor("the nickname", () -> register.getText().toString().equals("Ann"));
		assertEquals("Ann", FDSharedPreferencesUtil.get(info, "anzuo", "Nickname"));

		click(info, R.id.info_config);
		assertEquals(View.VISIBLE, info.findViewById(R.id.sessiontype).getVisibility());
		// Picking this option stores "0" as sessionType; leaving the screen then puts it into
		// Constant._userStatus once SipService is up.
		click(info, R.id.voip_session_option);
		assertEquals("0", FDSharedPreferencesUtil.get(info, "anzuo", "sessionType"));
		click(info, R.id.info_back);
		Host.waitFor("the SIP service", () -> Host.service(SipService.class) != null);
		assertEquals(0, com.quavador.anzuo.util.Constant._userStatus._SessionType);

		// not registered: the link opens phone registration
		FDSharedPreferencesUtil.save(info, "anzuo", "regist", "no");
		// Reopening after the flag changed to "no" makes the same link lead to phone registration
		// instead of account details.
		Host.top(SipHome.class).findViewById(R.id.main_user_info).performClick();
		Host.pump();
		click(Host.top(), R.id.info_register);
		assertEquals("RegistActivity", Host.top().getClass().getSimpleName());
	}

	@Test
	public void accountDetailsAboutAndFeedback() throws Exception {
		String id = Host.registered("13500000051", 1);
		UserInfo info = userInfo("13500000051", 1);
		Host.waitFor("the phone", () -> ((TextView) info.findViewById(R.id.info_register)).getText().length() > 0);
		click(info, R.id.info_register);
		AccountDetails details = (AccountDetails) Host.top();
		((EditText) VoipTest.find(details.getWindow().getDecorView(), EditText.class)).setText("Bob");
		assertTrue(VoipTest.click(details.getWindow().getDecorView(), details.getString(R.string.save)));
		// Both parts are needed: the server record changes when the save is sent, and the details
		// screen must also have closed back to UserInfo.
		Host.waitFor("the nickname saved", () -> "Bob".equals(user(id).displayName) && Host.top() == info);
		assertEquals("Bob", ((TextView) info.findViewById(R.id.info_register)).getText().toString());

		click(info, R.id.info_about);
		assertTrue(Host.top() instanceof EvcsAbout);
		assertTrue(shows(Host.top().getWindow().getDecorView(), info.getString(R.string.about_text, "1.0")));
		Host.top().finish();
		Host.pump();

		click(info, R.id.info_feedback);
		feedback f = (feedback) Host.top();
		// Sending with the box empty closes the feedback screen; the size check below shows that
		// it stored nothing on the server.
		click(f, R.id.feedback);
		assertTrue(f.isDestroyed());
		click(info, R.id.info_feedback);
		feedback g = (feedback) Host.top();
		((EditText) g.findViewById(R.id.edit_feedback)).setText("Great service");
		click(g, R.id.feedback);
		Host.waitFor("the feedback kept", () -> user(id).feedback.contains("Great service"));
		assertEquals(1, user(id).feedback.size());
	}

	@Test
	public void avatarIsTakenOrPickedCroppedShownUploadedAndDownloadedAgain() throws Exception {
		String id = Host.registered("13500000052", 1);
		UserInfo info = userInfo("13500000052", 1);
		// Removes any photo a previous run cached, so the avatar starts without it.
		new File(UploadUtil.getRootPath(info) + "/photo2/photo.jpg").delete();
		ImageView avatar = (ImageView) info.findViewById(R.id.hardup_image);
		View about = info.findViewById(R.id.info_about);
		Rect seen = new Rect();
		// True once the avatar is 96 dp tall in pixels (at density 2.0 that is 192) and the about
		// row is fully visible, its visible height equal to its height.
		BooleanSupplier rowsOnScreen = () -> avatar.getHeight() == Math.round(96 * info.getResources().getDisplayMetrics().density)
				&& about.getGlobalVisibleRect(seen) && seen.height() == about.getHeight();
		Host.waitFor("every row on screen", rowsOnScreen);
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF2060C0);
		for (int option : new int[] { R.id.paizhao, R.id.xiangce }) {
			// Clears earlier toasts, so the wait below sees only this round's upload toast.
			ShadowToast.reset();
			Drawable shown = avatar.getDrawable();
			ShadowActivity.IntentForResult crop = crop(info, option, bitmap);
			// Until the crop answers, the avatar keeps the drawable it had.
			assertSame(shown, avatar.getDrawable());
			Host.answer(crop, Activity.RESULT_OK, new Intent().putExtra("data", bitmap));
			Host.waitFor("the upload", () -> ShadowToast.showedToast(info.getString(R.string.avatars_upload)));
		}
		Host.waitFor("every row on screen with the picture", rowsOnScreen);
		String path = user(id).pictureURL;
		assertTrue(path.startsWith("files/"));
		assertTrue(avatar.getDrawable() instanceof BitmapDrawable);

		// another device of the user: no cached photo, the avatar is downloaded
		new File(UploadUtil.getRootPath(info) + "/photo2/photo.jpg").delete();
		info.finish();
		Host.pump();
		UserInfo again = userInfo("13500000052", 1);
		Host.waitFor("the cached download", () -> new File(UploadUtil.getRootPath(again) + "/photo2/photo.jpg").length() > 0);
		assertNotNull(((ImageView) again.findViewById(R.id.hardup_image)).getDrawable());
		assertFalse(again.isFinishing());

		// the user leaves while the picture uploads: it is saved all the same, and its answer comes to no screen
		Field handler = PlaceholderFragment.class.getDeclaredField("UpHandler");
		handler.setAccessible(true);
		Object saved = handler.get(again.getSupportFragmentManager().findFragmentById(R.id.avatar));
		Field reply = saved.getClass().getDeclaredField("resV");
		reply.setAccessible(true);
		ShadowActivity.IntentForResult crop = crop(again, R.id.paizhao, bitmap);
		// The answer and finish() run while this thread holds the web server object's monitor, so
		// any server code that locks the same object waits until the screen is finishing.
		synchronized (Host.standIns().web) {
			Host.answer(crop, Activity.RESULT_OK, new Intent().putExtra("data", bitmap));
			again.finish();
			Host.pump();
		}
		// path holds the URL from the earlier uploads, so a changed value shows that this upload
		// reached the server.
		Host.waitFor("the picture saved", () -> !path.equals(user(id).pictureURL));
		Host.waitFor("the answer", () -> {
			try {
				return reply.get(saved) != null;
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/**
	 * Takes a picture (the camera writes where it was told to) or picks one (the gallery hands back
	 * a picture it holds) for the avatar, and returns the one crop request that follows.
	 */
	static ShadowActivity.IntentForResult crop(UserInfo info, int option, Bitmap bitmap) throws Exception {
		info.findViewById(R.id.hardup_image).performClick();
		ShadowDialog.getLatestDialog().findViewById(option).performClick();
		Host.pump();
		// The newest external request is the camera or gallery intent that the chosen option
		// started.
		ShadowActivity.IntentForResult request = Host.external.get(Host.external.size() - 1);
		// The camera case writes to the file named in EXTRA_OUTPUT; the gallery case writes
		// gallery.png under the app's root path and hands back its URI.
		Uri picture = option == R.id.paizhao ? (Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)
				: Uri.fromFile(new File(UploadUtil.getRootPath(info), "gallery.png"));
		try (FileOutputStream out = new FileOutputStream(picture.getPath())) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The camera answer carries no intent because the picture is already where it was asked to
		// be; the gallery answer carries the picture URI as its data.
		Host.answer(request, Activity.RESULT_OK, option == R.id.paizhao ? null : new Intent().setData(picture));
		// After the answer, exactly one request is left, and it must be the crop of the same
		// picture URI.
		assertEquals(1, Host.external.size());
		ShadowActivity.IntentForResult crop = Host.external.get(0);
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(picture, crop.intent.getData());
		return crop;
	}
}
