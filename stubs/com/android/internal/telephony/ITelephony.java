/*
 * Stand-in for the platform's hidden telephony interface: android-all 15's ITelephony no longer
 * declares endCall(), which InCallActivity calls to end a telephone call. The device's telephony
 * is not part of this project.
 */
package com.android.internal.telephony;

public interface ITelephony {
	boolean endCall();
}
