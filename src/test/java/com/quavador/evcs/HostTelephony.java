package com.quavador.evcs;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The telephony of the devices that the app was written for: the hidden getITelephony() hands
 * back a telephony service whose endCall() ends the call that the dialler placed (see Host).
 */
@Implements(TelephonyManager.class)
public class HostTelephony extends ShadowTelephonyManager {
	@Implementation
	protected static ITelephony getITelephony() {
		return new ITelephony() {
			@Override
			public boolean endCall() {
				TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication()
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (phone.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
					return false;
				}
				((ShadowTelephonyManager) Shadow.extract(phone)).setCallState(TelephonyManager.CALL_STATE_IDLE);
				return true;
			}
		};
	}
}
