package com.quavador.evcs;

import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The platform keeps its telephony service from apps: the hidden getITelephony() answers nothing,
 * as a device does for an app without MODIFY_PHONE_STATE.
 */
@Implements(TelephonyManager.class)
public class HostTelephony extends ShadowTelephonyManager {
	@Implementation
	protected static ITelephony getITelephony() {
		return null;
	}
}
