package com.quavador.evcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TableRow;

import com.quavador.anzuo.util.FDSharedPreferencesUtil;
import com.quavador.ui.ServiceComponent;
import com.quavador.ui.SipHome;
import com.quavador.ui.paramButton;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class HomeTest {
	@Test
	public void homeFillsTheServiceGridFromInitUi() throws Exception {
		SipHome home = Host.start(SipHome.class);
		Host.waitFor("a user id", () -> !FDSharedPreferencesUtil.get(home, "anzuo", "UserID").isEmpty());
		ServiceComponent grid = (ServiceComponent) home.findViewById(R.id.service_component);
		Host.waitFor("the service grid", () -> grid.getChildCount() > 0);
		paramButton first = (paramButton) ((TableRow) grid.getChildAt(0)).getChildAt(0);
		assertEquals("4008001001", first.getAccessCode());
		assertTrue(Host.service(com.quavador.service.DialService.class) != null);
	}
}
