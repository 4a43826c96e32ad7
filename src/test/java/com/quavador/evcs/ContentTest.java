/*
 * Checks how the in-call screen handles session messages: content the service pushes, chat the
 * user sends, and actions a web page asks for. Pushed messages become a loaded page, a chat line
 * or an image URL according to their type, and each one is acknowledged with MESSAGERES. Sent
 * text, photos and files come back as MESSAGE frames of the matching type. Page actions are driven
 * through sendContent, which forwards JSON, opens the barcode scanner or takes a picture, and
 * results return to the page in a javascript: URL. Each test reaches the screen through
 * CallTest.inCall.
 */
package com.quavador.evcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jialin.chat.ChatMessage;
import com.jialin.chat.MessageAdapter;
import com.quavador.anzuo.util.Constant;
import com.quavador.anzuo.util.UploadUtil;
import com.quavador.messageSpec.MessageCall;
import com.quavador.standin.CallServer;
import com.quavador.ui.CameraCallActivity;
import com.quavador.ui.incall.ExDialog;
import com.quavador.ui.incall.InCallActivity;
import com.quavador.zxing.activity.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** Content from the service, chat from the user, and the web page's actions. */
@RunWith(HostRunner.class)
public class ContentTest {
	/**
	 * The chat list adapter's data, in arrival order.
	 */
	static List<ChatMessage> chat(InCallActivity inCall) {
		return ((MessageAdapter) ((ListView) inCall.findViewById(R.id.messageListview)).getAdapter()).getData();
	}

	static String lastUrl(InCallActivity inCall) {
		return shadowOf((WebView) inCall.findViewById(R.id.webViewInfo)).getLastLoadedUrl();
	}

	/** The last MESSAGE that the app sent, as its JSON text. */
	static String sent() {
		String frame = CallTest.received(CallTest.MESSAGE);
		// Cuts the "type status " prefix off the frame to leave its JSON; returns "" when nothing
		// has been sent, so contains() checks stay false.
		return frame == null ? "" : frame.substring(frame.indexOf('{'));
	}

	static File file(Activity a, String name, int size) throws Exception {
		File f = new File(UploadUtil.getRootPath(a), name);
		try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
			// setLength gives the file the requested size without writing any content; a size of 0
			// gives an empty file.
			out.setLength(size);
		}
		return f;
	}

	@Test
	public void contentFromTheServiceIsShownAndAcknowledged() throws Exception {
		// content that comes before the screen has the dial service's session is left alone
		ActivityController<InCallActivity> early = Robolectric.buildActivity(InCallActivity.class,
				new Intent().putExtra("SessionType", 1)).setup();
		MessageCall content = new MessageCall(CallTest.MESSAGE);
		content.set_Json("{\"SessionID\":\"S0\",\"Type\":0,\"Content\":\"early\"}");
		// The message arrives as a "Message" broadcast carrying the serialized frame under
		// receiveData.
		early.get().sendBroadcast(new Intent("Message").putExtra("receiveData", content.serialize()));
		// Idling the main looper delivers the broadcast before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(chat(early.get()).isEmpty());
		// The early screen is torn down so it cannot receive later messages.
		early.pause().stop().destroy();

		InCallActivity inCall = CallTest.inCall("13400000060");
		// the screen takes session messages from this app alone
		int own = 0;
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			// Matches receivers whose class name starts with InCallActivity's, which includes its
			// nested classes, and requires each one to be registered as not exported.
			if (w.broadcastReceiver.getClass().getName().startsWith(InCallActivity.class.getName())) {
				assertTrue(w.intentFilter.getAction(0), (w.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
				own++;
			}
		}
		// At least one receiver must match, or the loop would have checked nothing.
		assertTrue(own > 0);
		CallServer.Session s = CallTest.session("13400000060");
		CallServer call = Host.standIns().call;
		// Type 1 pushes a page URL to load in the web view.
		call.push(s.id, 1, "http://127.0.0.1:8769/about.html");
		Host.waitFor("the page", () -> "http://127.0.0.1:8769/about.html".equals(lastUrl(inCall)));
		// Each push is acknowledged with a MESSAGERES frame.
		Host.waitFor("MESSAGERES", () -> CallTest.received(CallTest.MESSAGERES) != null);
		// the page actions are the web server's pages' alone
		WebView web = (WebView) inCall.findViewById(R.id.webViewInfo);
		// The JavaScriptInterface bridge is present for the web server's page and is gone once a
		// page from another host loads.
		assertNotNull(shadowOf(web).getJavascriptInterface("JavaScriptInterface"));
		call.push(s.id, 1, "http://other.example/offer.html");
		Host.waitFor("the other page", () -> "http://other.example/offer.html".equals(lastUrl(inCall)));
		assertNull(shadowOf(web).getJavascriptInterface("JavaScriptInterface"));
		call.push(s.id, 0, "hello");
		Host.waitFor("the text", () -> chat(inCall).size() == 1);
		// Text from the service is shown with a "Re:" prefix.
		assertEquals("Re:hello", chat(inCall).get(0).getContent());
		assertEquals(View.VISIBLE, inCall.findViewById(R.id.messageListview).getVisibility());
		call.push(s.id, 3, "files/pic.jpg");
		Host.waitFor("the image", () -> chat(inCall).size() == 2);
		// An image path is made absolute against DOWNHOST.
		assertEquals(Constant.DOWNHOST + "files/pic.jpg", chat(inCall).get(1).getContent());
	}

	@Test
	public void chatTextPhotosAndFilesAreSent() throws Exception {
		InCallActivity inCall = CallTest.inCall("13400000061");
		View box = inCall.findViewById(R.id.messageInputToolBox);
		EditText input = (EditText) VoipTest.find(box, EditText.class);
		Host.standIns().call.push(CallTest.session("13400000061").id, 0, "how can we help?");
		// The chat box shows only after the service has sent something.
		Host.waitFor("the chat", () -> box.isShown());
		input.setText("hi there");
		assertTrue(VoipTest.click(box, inCall.getString(R.string.send)));
		Host.waitFor("the text sent", () -> sent().contains("\"Content\":\"hi there\""));
		// "+" opens the extra choices for photos and files.
		assertTrue(VoipTest.click(box, "+"));

		// a photo from the gallery: uploaded, then sent as Type 3
		assertTrue(VoipTest.click(box, inCall.getString(R.string.picture)));
		Host.pump();
		// The gallery pick is the last external intent; answering it with a file URI makes the
		// choice the user would make.
		ShadowActivity.IntentForResult pick = Host.external.get(Host.external.size() - 1);
		File photo = new File(UploadUtil.getRootPath(inCall), "chat.png");
		Bitmap bitmap = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Host.answer(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Host.waitFor("the photo sent", () -> sent().contains("\"Type\":3"));
		// State 1 marks the photo's chat line as sent.
		Host.waitFor("the photo marked sent", () -> chat(inCall).get(chat(inCall).size() - 1).getState() == 1);

		// files: one sent as Type 5, one over 2 MB refused, an empty one failed
		file(inCall, "notes.txt", 100);
		// 3 MB, over the 2 MB limit, so this file is refused.
		file(inCall, "big.bin", 3 * 1024 * 1024);
		file(inCall, "empty.txt", 0);
		for (String name : new String[] { "notes.txt", "big.bin", "empty.txt" }) {
			assertTrue(VoipTest.click(box, inCall.getString(R.string.file)));
			Host.pump();
			ExDialog chooser = (ExDialog) Host.top();
			assertEquals(inCall.getString(R.string.select_file), chooser.getTitle().toString());
			ListView list = chooser.getListView();
			// The chooser lists file names; clicking the row that matches picks that file.
			for (int i = 0; i < list.getCount(); i++) {
				if (name.equals(list.getItemAtPosition(i))) {
					shadowOf(list).performItemClick(i);
				}
			}
			Host.pump();
		}
		Host.waitFor("the file sent", () -> sent().contains("\"Type\":5"));
		// The oversized file is refused with the files_larger toast.
		assertTrue(ShadowToast.showedToast(inCall.getString(R.string.files_larger)));
		// The empty file's chat line ends in state 2.
		Host.waitFor("the failed upload", () -> chat(inCall).get(chat(inCall).size() - 1).getState() == 2);
	}

	@Test
	public void pageActionsSendMessagesScanBarcodesAndTakePictures() throws Exception {
		InCallActivity inCall = CallTest.inCall("13400000062");
		// Type 2 with a JSON body is forwarded as a MESSAGE of the same type.
		inCall.sendContent("{\"order\":7}", 2);
		Host.waitFor("the page's message", () -> sent().contains("\"Type\":2"));

		// Code 4097 opens the barcode scanner, CaptureActivity.
		inCall.sendContent("", 4097);
		Host.pump();
		CaptureActivity capture = (CaptureActivity) Host.top();
		// Reads the scanner's private camera field by reflection, so a frame can be fed to it.
		Field f = CaptureActivity.class.getDeclaredField("camera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(capture);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The QR code is drawn at the full preview size, one module cell per pixel of the frame.
		BitMatrix qr = new QRCodeWriter().encode("EVCS-1234", BarcodeFormat.QR_CODE, size.width, size.height);
		// The frame is sized as width×height luminance bytes plus half as many chroma bytes; for a
		// 4×2 preview that is 8 + 4 = 12 bytes. Only the luminance part is filled.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Set QR modules become 0 (dark) and the rest 255 (light).
				frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		Host.pump();
		// The decoded text reaches the page through ReceiveApp, with the request code as the
		// second argument.
		assertEquals("javascript:ReceiveApp(\"EVCS-1234\", '4097')", lastUrl(inCall));

		// Code 4098 opens CameraCallActivity to take a picture.
		inCall.sendContent("", 4098);
		Host.pump();
		assertTrue(Host.top() instanceof CameraCallActivity);
		ShadowActivity.IntentForResult shot = Host.external.get(Host.external.size() - 1);
		// Writes a JPEG to the output the capture intent asked for, then answers the request the
		// way the camera would.
		Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Host.answer(shot, Activity.RESULT_OK, null);
		// JSONObject.quote writes the path's slash as \/
		Host.waitFor("the picture's path", () -> lastUrl(inCall).matches("javascript:ReceiveApp\\(\"files\\\\/\\d+\\.jpg\", '4098'\\)"));
	}
}
