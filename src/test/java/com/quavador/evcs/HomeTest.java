/*
 * Drives the home screen, SipHome, through Host: the first start that registers the device and
 * opens phone registration, the home page and service grid, the links, user info, the offer of a
 * newer nightly build on Wi-Fi, and the close menu item in both call modes. Each test sets up
 * shared preferences or the web server first, then starts the app with Host.start, which clears
 * services, app statics and the activity list but keeps preferences and the web server's users.
 * Clicks are followed by Host.pump, or by Host.waitFor when a network reply must come back, before
 * anything is asserted.
 */
package com.quavador.evcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Rect;
import android.webkit.WebView;
import android.widget.TableRow;

import com.quavador.anzuo.util.Constant;
import com.quavador.anzuo.util.FDSharedPreferencesUtil;
import com.quavador.service.DialService;
import com.quavador.ui.ServiceComponent;
import com.quavador.ui.ShowWebInfo;
import com.quavador.ui.SipHome;
import com.quavador.ui.UserInfo;
import com.quavador.ui.registlogin.RegistActivity;
import com.quavador.utils.PreferencesProviderWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The home screen, first start, its links and its "disconnect". */
@RunWith(HostRunner.class)
public class HomeTest {
	@Test
	public void firstStartRegistersTheDeviceThenOpensPhoneRegistration() throws Exception {
		// No UserID is saved yet, so the home screen has to obtain one from the web server before
		// it hands over to registration.
		SipHome home = Host.start(SipHome.class);
		Host.waitFor("the phone registration", () -> Host.top() instanceof RegistActivity);
		// The saved id must be one the web server recorded, and the same id must reach
		// RegistActivity as its "userID" extra.
		String userId = FDSharedPreferencesUtil.get(home, "anzuo", "UserID");
		assertNotNull(Host.standIns().web.users.get(userId));
		assertEquals(userId, Host.top().getIntent().getStringExtra("userID"));
		// the same device keeps its UserID
		FDSharedPreferencesUtil.save(home, "anzuo", "UserID", "");
		// Host.start resets services and statics but not preferences or the web server, so the
		// server still knows this device on the second start.
		Host.start(SipHome.class);
		Host.waitFor("the registration again", () -> Host.top() instanceof RegistActivity);
		assertEquals(userId, FDSharedPreferencesUtil.get(home, "anzuo", "UserID"));
	}

	@Test
	public void homeShowsThePageAndTheServicesAndOpensLinksAndUserInfo() throws Exception {
		Host.registered("13700000030", 1);
		SipHome home = CallTest.home();
		WebView page = (WebView) home.findViewById(R.id.home_info);
		// Only the end of the URL is compared, so the test does not depend on the host or port the
		// page is served from.
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/ShowEVCSInfo.html"));
		// Host.service finds only services still held, so a non-null result means DialService was
		// started or bound and not yet released.
		assertNotNull(Host.service(DialService.class));
		// the grid is as high as its rows, and each cell is on screen
		ServiceComponent grid = (ServiceComponent) home.findViewById(R.id.service_component);
		TableRow row = (TableRow) grid.getChildAt(grid.getChildCount() - 1);
		// With no spare height, the bottom of the last row meets the grid's inner bottom edge.
		assertEquals(row.getBottom(), grid.getHeight() - grid.getPaddingBottom());
		for (int i = 0; i < row.getChildCount(); i++) {
			Rect seen = new Rect();
			// getGlobalVisibleRect returns false for a view wholly off screen, and a visible
			// height equal to the row's means the cell is not clipped.
			assertTrue(row.getChildAt(i).getGlobalVisibleRect(seen) && seen.height() == row.getHeight());
		}
		// cells wider than the grid: one a row
		grid.setImageSize(1000);
		grid.setParams(Constant.ComponentParams);
		// With one cell per row, the child count, which is the row count, equals the number of
		// parameters.
		assertEquals(Constant.ComponentParams.size(), grid.getChildCount());

		String link = "http://127.0.0.1:8769/about.html";
		// A true return means the page's client takes the link itself, so the WebView does not
		// load it; the pump then launches the activity the client started.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
		Host.pump();
		ShowWebInfo info = (ShowWebInfo) Host.top();
		assertEquals(link, shadowOf((WebView) info.findViewById(R.id.show_info)).getLastLoadedUrl());
		// Back finishes ShowWebInfo, and Host.pump destroys it and resumes the activity under it.
		info.findViewById(R.id.showWeb_back).performClick();
		Host.pump();
		assertTrue(Host.top() instanceof SipHome);

		home.findViewById(R.id.main_user_info).performClick();
		Host.pump();
		assertTrue(Host.top() instanceof UserInfo);
	}

	/**
	 * Looks through every dialog shown so far and returns the first AlertDialog whose title reads
	 * title, or null, so it can serve as a waitFor condition; String.valueOf turns a missing title
	 * into "null" rather than throwing.
	 */
	static AlertDialog offer(String title) {
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	@Test
	public void nightlyBuildOnWifiOffersANewerBuild() throws Exception {
		Host.registered("13700000033", 1);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0-r1-nightly";
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		// The installed build is r1 on Wi-Fi and the server offers revision 2, so the offer's
		// message has to name r2.
		Host.standIns().web.nightlyRevision = 2;
		Host.start(SipHome.class);
		String title = app.getString(R.string.update_available);
		Host.waitFor("the update offer", () -> offer(title) != null);
		AlertDialog offer = offer(title);
		assertEquals("1.0-r2-nightly", shadowOf(offer).getMessage().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.pump();
		// The download URL is outside the app's package, so Host.pump adds it to external instead
		// of launching it; index 0 holds because Host.start emptied external.
		assertEquals("http://127.0.0.1:8769/nightly/evcs-r2.apk", Host.external.get(0).intent.getDataString());
	}

	@Test
	public void disconnectKeepsHasBeenQuitStopsTheDialServiceAndClosesHome() throws Exception {
		Host.registered("13700000031", 1);
		SipHome home = CallTest.home();
		shadowOf(home).clickMenuItem(SipHome.CLOSE_MENU);
		Host.pump();
		assertTrue(new PreferencesProviderWrapper(home).getPreferenceBooleanValue("has_been_quit"));
		assertTrue(home.isDestroyed());
		// Closing leaves DialService neither started nor bound, so Host released and destroyed it.
		assertNull(Host.service(DialService.class));
	}

	@Test
	public void disconnectInVoipModeUnregistersTheSipAccounts() throws Exception {
		VoipTest.confirmedCall("13700000032", "4008001001");
		String voipNo = com.quavador.anzuo.util.Constant._userStatus._VoipNo;
		Host.waitFor("the registration", () -> VoipTest.sip().bindings.containsKey(voipNo));
		SipHome home = Host.top(SipHome.class);
		shadowOf(home).clickMenuItem(SipHome.CLOSE_MENU);
		// Unregistering needs replies from the SIP server, so one pump is not enough and the test
		// waits until the number's binding is removed.
		Host.waitFor("the unregistration", () -> !VoipTest.sip().bindings.containsKey(voipNo));
		assertTrue(new PreferencesProviderWrapper(home).getPreferenceBooleanValue("has_been_quit"));
		assertTrue(home.isDestroyed());
	}
}
