/*
 * Holds one KeyguardLock per instance: unlock disables the keyguard, and lock turns it back on.
 */
package com.quavador.utils.keyguard;

import android.app.KeyguardManager;
import android.content.Context;

/** Keeps the keyguard off while the in-call screen shows. */
@SuppressWarnings("deprecation")
public class KeyguardWrapper {
	private final KeyguardManager.KeyguardLock keyguardLock;

	private KeyguardWrapper(Context context) {
		keyguardLock = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE))
				.newKeyguardLock("com.quavador.incall");
	}

	/**
	 * Each call makes a new wrapper with its own lock, so lock must be called on the same instance
	 * that unlocked.
	 */
	public static KeyguardWrapper getKeyguardManager(Context context) {
		return new KeyguardWrapper(context);
	}

	public void unlock() {
		keyguardLock.disableKeyguard();
	}

	public void lock() {
		keyguardLock.reenableKeyguard();
	}
}
